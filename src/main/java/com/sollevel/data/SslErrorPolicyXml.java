/*
 * Turns each SslError element of a CMPolicy document into one addSslError callback. The start tag
 * stores its ssid, error and ignore attributes in fields, and the matching end tag converts and
 * reports them. The callback passed to the constructor is the only receiver.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.SslErrorPolicy;
import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SslErrorPolicyXml extends XmlConfig
{
	private static final String SSLERROR = "SslError";
	private static final String SSLERRORPOLICY = "SslErrorPolicy";
	
	private String mSsid;
	private String mError;
	private String mIgnore;
	
	private final String IGNORE = "ignore";
	private final String ERROR = "error";
	private final String SSID = "ssid";
	
	protected final String CMPOLICY = "CMPolicy";
	
	private final String[] SSLERROR_PATH = { CMPOLICY, SSLERRORPOLICY,  SSLERROR };
	
	private ISslError mCallback;
	public SslErrorPolicyXml(ISslError callback)
	{
		if(callback != null)
			mCallback = callback;
	}
		
	/**
	 * Maps the error attribute, ignoring case, to UNTRUSTED, EXPIRED or INVALID; null or any other
	 * text gives NONE.
	 */
	private SslErrorPolicy.Type getType(String type)
	{
		if(type != null)
		{
			if(type.equalsIgnoreCase("untrusted"))
				return SslErrorPolicy.Type.UNTRUSTED;
			else if(type.equalsIgnoreCase("expired"))
				return SslErrorPolicy.Type.EXPIRED;
			else if(type.equalsIgnoreCase("invalid"))
				return SslErrorPolicy.Type.INVALID;
		}
		else
			return SslErrorPolicy.Type.NONE;
		
		return SslErrorPolicy.Type.NONE;
	}
	
	@Override
	public boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		switch(xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(SSLERROR_PATH))
                {
                	mSsid = xpp.getAttributeValue(null, SSID);
                	mError = xpp.getAttributeValue(null, ERROR);
                	mIgnore = xpp.getAttributeValue(null, IGNORE);
                }                
                break;
                
            case XmlPullParser.END_TAG:
            	if(isCurrentPath(SSLERROR_PATH))
            	{
            		// Only an ignore value equal to "Yes" in any case sets the flag. For
            		// ignore="yes" error="Expired", the callback gets EXPIRED, the ssid and true.
            		boolean isIgnore = false;
            		if(!StringUtil.isNullOrEmpty(mIgnore) && mIgnore.equalsIgnoreCase("Yes"))
            			isIgnore = true;
            		
            		SslErrorPolicy.Type type = getType(mError);
            		mCallback.addSslError(type, mSsid, isIgnore);
            	}
            break;
        }
		
		return true;
	}
	
	public interface ISslError
	{
		public void addSslError(SslErrorPolicy.Type type, String ssid, boolean ignore);
	}
}
