/*
 * Parses the contact information XML into contact fields. The display attribute is read when the
 * ContactDisplayInfo element opens, and each child element's text is stored when that element
 * closes. The getters return the stored values, which stay null for elements that never appear.
 * The contact fields are static, so the most recent parse by any instance sets the values that
 * every instance returns. The availability flag belongs to each instance and changes only through
 * its setter.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactInfoConfig extends XmlConfig
{
	public static final String FILENAME = "ContactInformation";
	
	/**
	 * Static fields, shared by all instances and overwritten by each parse that reaches the
	 * matching element.
	 */
	private static String mDisplay;
	private static String mName;
	private static String mCompany;
	private static String mEmail;
	private static String mPhone;
	private static String mUrl;
	private static String mDescription;
	/**
	 * processXml never touches this flag; it starts false and only setContactInfoAvailable changes
	 * it.
	 */
	private boolean misContactInfoAvailable;

	private final String CONTACT_INFORMATION = "ContactInformation";    //Root node
	private final String CONTACT_DISPLAY_INFO = "ContactDisplayInfo";  
	private final String DISPLAY = "display";
	private final String NAME = "Name";  
	private final String COMPANY = "Company";  
	private final String EMAIL = "Email";  
	private final String PHONE = "Phone";  
	private final String URL = "URL";  
	/**
	 * The description is read from the element named Other.
	 */
	private final String DESCRIPTION = "Other";  
	
	private final String[] CONTACT_INFO_DISPLAY_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO};
	private final String[] CONTACT_INFO_NAME_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO, NAME};
	private final String[] CONTACT_INFO_COMPANY_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO, COMPANY};
	private final String[] CONTACT_INFO_EMAIL_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO, EMAIL};
	private final String[] CONTACT_INFO_PHONE_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO, PHONE};
	private final String[] CONTACT_INFO_URL_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO, URL};
	private final String[] CONTACT_INFO_OTHER_PATH = new String[] {CONTACT_INFORMATION, CONTACT_DISPLAY_INFO, DESCRIPTION};


	private String getAttributeValue(XmlPullParser parser, String attrName)
	{
		return parser.getAttributeValue(null, attrName);
	}

	public String getCompany() 
	{
		return mCompany;
	}

	public String getDescription() 
	{
		return mDescription;
	}

	public String getEmail() 
	{
		return mEmail;
	}

	public String getName() 
	{
		return mName;
	}

	public String getPhone() 
	{
		return mPhone;
	}

	public String getURL() 
	{
		return mUrl;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		int eventType = parser.getEventType();

		switch (eventType)
		{
		case XmlPullParser.START_TAG:

			if (isCurrentPath(CONTACT_INFO_DISPLAY_PATH))
			{
		    	mDisplay = getAttributeValue(parser, DISPLAY);
			}
			break;
		case XmlPullParser.END_TAG:
			
			// Name is tested in its own if rather than in the else-if chain; the paths differ, so
			// at most one branch matches on any end tag.
			if (isCurrentPath(CONTACT_INFO_NAME_PATH))
			{
				mName = getText();
			} 
			
			if (isCurrentPath(CONTACT_INFO_COMPANY_PATH))
			{
				mCompany = getText();
			} 
			else if (isCurrentPath(CONTACT_INFO_EMAIL_PATH))
			{
				mEmail = getText();
			} 
			else if (isCurrentPath(CONTACT_INFO_PHONE_PATH))
			{
				mPhone = getText();
			} 
			else if (isCurrentPath(CONTACT_INFO_URL_PATH))
			{
				mUrl = getText();
			} 
			else if (isCurrentPath(CONTACT_INFO_OTHER_PATH))
			{
				mDescription = getText();
			} 

			break;
		}
		return true;
	}
	
	public boolean isContactInfoAvailable()
	{
		return misContactInfoAvailable;
	}
	
	public void setContactInfoAvailable(boolean contactInfoAvailable)
	{
		this.misContactInfoAvailable = contactInfoAvailable;
	}
}
