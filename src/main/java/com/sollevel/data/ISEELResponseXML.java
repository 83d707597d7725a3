/*
 * Extracts the text of the responseCode element directly under iSeelResponse when its end tag is
 * reached. getResponseCode returns that text, or an empty string if no such element appeared.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ISEELResponseXML extends XmlConfig {
	private final String ISEEL_RESPONSE 	= "iSeelResponse";
	private final String RESPONSE_CODE 	= "responseCode";
	
	private final String[] RESPONSE_CODE_PATH 	= {ISEEL_RESPONSE, RESPONSE_CODE};
	private String mResponseCode = "";
	
	/**
	 * Get the status code from the response xml.
	 * 
	 * @return responseCode
	 */
	public String getResponseCode() {
		return mResponseCode;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
		switch(xpp.getEventType()) {
	        case XmlPullParser.END_TAG:
	        	// A later matching element overwrites an earlier one, so the last responseCode
	        	// wins.
	        	if(isCurrentPath(RESPONSE_CODE_PATH)) {
			    	mResponseCode = getText();
	        	} 
	        default: break;
			}
		return true;
	}
}
