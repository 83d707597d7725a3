/*
 * Collects SslError elements from a custom policy XML into a map keyed by SSID, then answers
 * whether an SSID may continue a secure login despite an untrusted certificate. processXml acts
 * only on start tags named SslError and reads their error, ignore and ssid attributes through
 * null2Empty. reset empties the map before reuse.
 */
package com.sollevel.cmpolicy;

import com.sollevel.data.OMFilename;
import com.sollevel.data.XmlConfig;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class responsible for handling custom policies: reads SSL error entries per SSID.
 */

public class CustomCMPolicy extends XmlConfig {

	public static final OMFilename FILENAME = new OMFilename("CustomCMPolicy", "XML");

	private final String SSL_ERROR = "SslError";

	private HashMap<String, SSLErrorEntry> mSslErrorMap = new HashMap<String, SSLErrorEntry>();

	private class SSLErrorEntry
	{
		private final String mSsid;
		private final String mError;
		private final String mIgnore;

		SSLErrorEntry(String ssid, String error, String ignore) 
		{
			mSsid = ssid;
			mError = error;
			mIgnore = ignore;
		}
	}

	public CustomCMPolicy()
	{
	}
	

	public boolean allowedInSecureLogin(String ssid) {
		SSLErrorEntry xml = mSslErrorMap.get(ssid);
		
		if (xml != null) {
			// Both values are compared ignoring case, so ignore="YES" with error="Untrusted" gives
			// true. Any other error value gives false.
			if (xml.mIgnore.equalsIgnoreCase("yes") && xml.mError.equalsIgnoreCase("untrusted")) {
				return true;
			}
		} 
		return false;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException {

		String elementName = xpp.getName();       	
		if (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (elementName.equals(SSL_ERROR)) {
				String error 	= StringUtil.null2Empty(xpp.getAttributeValue("", "error"));
				String ignore 	= StringUtil.null2Empty(xpp.getAttributeValue("", "ignore"));
				String ssid 	= StringUtil.null2Empty(xpp.getAttributeValue("", "ssid"));
				SSLErrorEntry xml = new SSLErrorEntry(ssid, error, ignore);
				// A second SslError for the same ssid replaces the first.
				mSslErrorMap.put(ssid, xml);
			}
		}
		// Returns true for every event, including those it ignores.
		return true;
	}
	
	public void reset()
	{
		mSslErrorMap.clear();
	}
}
