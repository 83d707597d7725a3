/*
 * Reads a service-interface XML document event by event and stores one URL per known service name
 * in fields that the getters return. Each Service start tag records its Name attribute in
 * mServiceName. The end tag of that Service's URL child then copies the text into the field picked
 * by that name, so a Name must be seen before its URL is read. Names matching no branch are
 * skipped, and a repeated name keeps its last URL. getUpdateUrl builds a request from the stored
 * update URL, which updateProfileUpdateUrl can replace after parsing.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceInterfaceXml extends XmlConfig
{
	public static final OMFilename FILENAME = new OMFilename("ServiceInterface", "XML");
    
	private String mISEELVerificationURL;
	/**
	 * Name of the Service element being read. It is set at that element's start tag and used when
	 * its URL end tag arrives.
	 */
	private String mServiceName;
	private String mSqmClientUrl;
	private String mSqmConnectionQualityUrl;
	private String mSqmConnectionUrl;
	private String mSqmFhisUrl;
	
	private String mSqmUrl;
	
	   private final String SERVICE_INTERFACE = "ServiceInterface";
	    private final String SERVICE = "Service";
	    private final String NAME = "Name";
	    private final String URL = "URL";
	    private final String UPDATE_SERVICE = "UpdateService";
	    private final String UPDATE_STATUS = "UpdateStatus";
	    private final String SQM_CLIENT = "SQMClient";
	    private final String SQM_CONNECTION = "SQMConnection";
	    private final String SQM_FHIS = "SQM";
	    private final String SQM_CONNECTION_QUALITY = "SQMConnectionQuality";
	    private final String SQM_URL = "SQM";
	    private final String ISEEL_VERIFICATION = "ISEELVerification";
	    private final String[] URL_PATH = { SERVICE_INTERFACE, SERVICE, URL };
	    private final String[] SERVICE_PATH = { SERVICE_INTERFACE, SERVICE };

	    private String mUpdateServiceUrl;
	    private String mUpdateStatusUrl;
	    /**
	     * Fallback for mSqmFhisUrl when the SQM service's URL text is null or empty.
	     */
	    private String mSqmFhisUrlString = "http://datacollector.example/datacollector/rest/sqmservice/sqm-list";
	    
	    public String getISEELVerificationURL(){
	    	return mISEELVerificationURL;
	    }
	    
	    public String getSqmClientUrl(){
	    	return mSqmClientUrl;
	    }
	    
	    public String getSqmConnectionQualityUrl(){
	    	return mSqmConnectionQualityUrl;
	    }
	    
	    public String getSqmConnectionUrl(){
	    	return mSqmConnectionUrl;
	    }
	    
	    public String getSqmFhisUrl(){
	    	return mSqmFhisUrl;
	    }
	    
	    public String getSqmUrl(){
	    	return mSqmUrl;
	    }
	    
	    
	    public String getUpdateServicedUrl()
	    {
	        return mUpdateServiceUrl;
	    }

	    public String getUpdateStatusUrl()
	    {
	        return mUpdateStatusUrl;
	    }
	    
        /**
         * Builds the string by concatenation. id and profileid go through URLEncoder.encode,
         * installerVersion is appended after ".V" as given, and test is the literal true or false.
         * For example, stored URL U, installer "a b", version "7", installerVersion "3" and
         * testMode true give U?id=a+b&profileid=7.V3&test=true. If no UpdateService URL was
         * stored, the string starts with "null".
         */
        public String getUpdateUrl(String ipassInstaller, String version, String installerVersion, boolean testMode)
        {
            return mUpdateServiceUrl + "?id=" + URLEncoder.encode(ipassInstaller) + "&profileid=" + URLEncoder.encode(version) + ".V" + installerVersion + "&test="
                    + (testMode ? "true" : "false");
        }	
        
        
	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		switch(xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(SERVICE_PATH))
                {
                    mServiceName = xpp.getAttributeValue(null, NAME);
                }
                
                break;
                
            case XmlPullParser.END_TAG:
            	// The URL text is taken at its end tag, and the branch is chosen by the Name
            	// recorded at the most recent Service start tag.
            	if (isCurrentPath(URL_PATH))
            	{
                    if (mServiceName.equals(UPDATE_SERVICE))
                    {
                        
                        mUpdateServiceUrl = getText();                  
                    } else if (mServiceName.equals(UPDATE_STATUS))
                    {
                        mUpdateStatusUrl = getText();
                    }else if (mServiceName.equals(SQM_CLIENT))
                    {
                        mSqmClientUrl = getText();
                    }
                    else if (mServiceName.equals(SQM_CONNECTION))
                    {
                        mSqmConnectionUrl = getText();
                    }
                    else if (mServiceName.equals(SQM_FHIS))
                    {
                    	// The SQM service fills both mSqmFhisUrl and mSqmUrl from the same text,
                    	// but only mSqmFhisUrl falls back to the built-in default when that text
                    	// is empty.
                    	mSqmFhisUrl = getText();
                    	mSqmUrl = getText();
                    	
                    	if (StringUtil.isNullOrEmpty(mSqmFhisUrl))
                    		mSqmFhisUrl = mSqmFhisUrlString;
                    }
                    else if (mServiceName.equals(SQM_CONNECTION_QUALITY))
                    {
                    	mSqmConnectionQualityUrl = getText();
                    }
                    else if (mServiceName.equals(SQM_URL))
                    {
                    	mSqmUrl = getText();
                    }
                    else if (mServiceName.equals(ISEEL_VERIFICATION))
                    {
                    	mISEELVerificationURL = getText();
                    }
            	}
        }
		
		// Returns true for every event, whichever branch ran.
		return true;
	}
	
	/**
	 * Replaces the update-service URL; a later parse that reaches an UpdateService URL overwrites
	 * it again.
	 */
	public void updateProfileUpdateUrl(String url)
	{
		this.mUpdateServiceUrl = url;
	}
}
