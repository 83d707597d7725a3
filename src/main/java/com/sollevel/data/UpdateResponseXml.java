package com.sollevel.data;

import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * Description : The UpdateResponse.xml is the response from Server and is used
 * to determine if the resource needs to be updated
 * </p>
 *
 */

public class UpdateResponseXml extends XmlConfig
{
	private ArrayList<ResourceXml> mResourceList = new ArrayList<ResourceXml>();
	/*
	 * Response xml strcuture <UpdateResponse> sCurrent Time ="20070503T201727Z"
	 * <Job Description=""> <Resource Name="View" Compressed="true"> <URL>
	 * ... </URL> <CRC>C472D3CA</CRC>
	 * </Resource> <Resource Name="Profile" Compressed="false"> <URL>
	 * ... </URL> <CRC>D6660A65</CRC>
	 * </Resource> </Job> </UpdateResponse>
	 */
	private final static String TAG = "OM.UpdateResponseXml";
	private final static String UPDATERESPONSE = "UpdateResponse";
	private final static String JOB = "Job";
	private final static String RESOURCE = "Resource";
	private final static String NAME = "Name";
	private final static String COMPRESSED = "Compressed";
	private final static String URL = "URL";
	private boolean mCompressed;
	private boolean mValid = false;

	private final static String[] RESOURCE_PATH =
	    new String[]{ UPDATERESPONSE, JOB, RESOURCE };

	private final static String[] URL_PATH =
	    new String[]{ UPDATERESPONSE, JOB, RESOURCE, URL };

	private String mName;


	/**
	 * Constructor that parses the server response, either fetched from the
	 * given url or passed in directly
	 * 
	 * @param xmlUrl
	 *            url that gives us the server response
	 * @param response
	 *            response xml used when no url is given
	 */
	public UpdateResponseXml(String xmlUrl, String response)
	{
		// The given response is used only when xmlUrl is null or empty; a non-empty url replaces
		// it with the fetched body.
		String xmlResponse = response;
		InputStream is = null;
		try
		{
			if (!StringUtil.isNullOrEmpty(xmlUrl))
			{
				xmlResponse = HttpClientUtil.HttpGet(xmlUrl);
			}
			// When there is no text from either source, nothing is parsed and the response stays
			// invalid.
			if (xmlResponse != null)
			{
				is = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
				readXML(is);
				// Set only after readXML returns; any exception leaves the response invalid, but
				// resources added before the failure stay in the list.
				mValid = true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());

		}
		finally
		{
			close(is);
		}
	}


	private void close(InputStream is)
	{
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "IOException: ", e.getMessage());
			}
		}
	}


	public ArrayList<ResourceXml> getResourceList()
	{
		return mResourceList;
	}


	public boolean hasDirectory()
	{
		boolean ret = false;
		for (ResourceXml resource : mResourceList)
		{
			// Resource names are matched exactly, including case.
			if (resource.getName().equals("Directory"))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}


	public boolean hasPolicy()
	{
		boolean ret = false;
		for (ResourceXml resource : mResourceList)
		{
			if (resource.getName().equals("Policy"))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}


	public boolean hasProfile()
	{
		boolean ret = false;
		for (ResourceXml resource : mResourceList)
		{
			if (resource.getName().equals("Profile"))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}


	@Override
	public boolean isValid()
	{
		return mValid;
	}


	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:
			// Name and Compressed are kept from the Resource start tag until its URL end tag
			// builds the entry.
			if (isCurrentPath(RESOURCE_PATH))
			{
				mName = xpp.getAttributeValue(null, NAME);
				// A Resource without a Compressed attribute makes this throw; the constructor
				// catches it and the response stays invalid.
				mCompressed = xpp.getAttributeValue(null, COMPRESSED).equalsIgnoreCase("true");
			}
			break;

		case XmlPullParser.END_TAG:

			// One entry is added per URL end tag, using the most recent Resource attributes.
			if (isCurrentPath(URL_PATH))
			{
				ResourceXml r = new ResourceXml(mName, mCompressed, getText());
				mResourceList.add(r);
			}
			break;
		}
		return true;
	}

}
