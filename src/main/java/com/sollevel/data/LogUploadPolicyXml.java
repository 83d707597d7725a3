/*
 * Collects integer error codes from a log-upload policy XML document into one list. XmlConfig
 * drives the parse and hands processXml the parser at each event. Only end tags at the
 * Skip/AllPlatforms/Error or Skip/Android/Error paths add a value, in document order, to the list
 * that getTempErrorsList returns.
 */
package com.sollevel.data;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogUploadPolicyXml extends XmlConfig
{
    private final String TAG = "OM.LogUploadPolicyXml";

    private static final String CMPOLICY            = "CMPolicy";
    private static final String LOG_UPLOAD_POLICY   = "LogUploadPolicy";
    private static final String SKIP                = "Skip";
    private static final String ALL_PLATFORMS       = "AllPlatforms";
    private static final String ANDROID             = "Android";
    private static final String ERROR               = "Error";

	private final String[] LUP_ALL_PLATFORMS_ERROR_PATH	=
	{
	    CMPOLICY, LOG_UPLOAD_POLICY, SKIP, ALL_PLATFORMS, ERROR
	};

	private final String[] LUP_ANDROID_ERROR_PATH		=
	{
	    CMPOLICY, LOG_UPLOAD_POLICY, SKIP, ANDROID, ERROR
	    
	};

	/**
	 * Created once in the constructor and never cleared here, so reading a second document appends
	 * to the codes already held; duplicates are kept.
	 */
	private List<Integer> tempErrorsList;

	public LogUploadPolicyXml() 
	{
		super();
		tempErrorsList = new ArrayList<Integer>();
	}

	public List<Integer> getTempErrorsList() 
	{
		return tempErrorsList;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) 
	{
		Integer tmpErrCode = -1;
		boolean rc = true;
		
		try {
		int event = parser.getEventType();
		// Acting on the end tag means the element's full text is available; an empty or missing
		// Error element adds nothing.
		if (event == XmlPullParser.END_TAG) 
		{
			if (isCurrentPath(LUP_ALL_PLATFORMS_ERROR_PATH)) 
			{
				String txt = getText();
				if (!StringUtil.isNullOrEmpty(txt)) 
				{
					tmpErrCode = Integer.parseInt(txt);
					tempErrorsList.add(tmpErrCode);
				}
			}
			
			else if (isCurrentPath(LUP_ANDROID_ERROR_PATH)) 
			{
				String txt = getText();
				if (!StringUtil.isNullOrEmpty(txt)) 
				{
					tmpErrCode = Integer.parseInt(txt);
					tempErrorsList.add(tmpErrCode);
				}
			}
			
			else
			{
			    // We made no match. Skip it
			}
			}
		}
		catch (XmlPullParserException e)
		{
			Log.e(TAG, "Error while processing the Xml", e.getMessage());
			rc = false;
		}
		return rc;
	}
}
