package com.sollevel.data;

import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to parse local auto redirect policy.  This parser will initialize the AutoRedirect class with the
 * needed parameters.
 */
public class AutoRedirectPolicyXml extends XmlConfig
{
	/*
	 * Interface to be implemented for the callback
	 */
	public interface IAutoRedirectPolicy
	{
		public void addAutoRedirectNetwork(String ssid, AutoRedirectPolicy.Type type, boolean enabled);
	}
	
	// Constants
	private static final String AUTOREDICT_POLICY 	= "AutoRedirectPolicy";
	/**
	 * These three names are also the element path that isCurrentPath is checked against, CMPolicy
	 * > AutoRedirectPolicy > AutoRedirect.
	 */
	private static final String CMPOLICY 			= "CMPolicy";
	private static final String AUTO_REDIRECT 		= "AutoRedirect";
	private final String TAG					    = "OM.AutoRedirectPolicyXml";

	private final String SSID						= "ssid";
	private final String TYPE						= "type";
	private final String ENABLE						= "enabled";
	
	// The path of nodes to look for an auto redirect policy
	private final String[] AUTOREDIRECT_POLICY		= { CMPOLICY, AUTOREDICT_POLICY, AUTO_REDIRECT };	
	
	// The callback object that needs to be initialized for the parser to work
	private IAutoRedirectPolicy mCallback;
	
	// Temporary storage of what got parsed
	private String mSsid;
	private String mType;
	private String mEnabled;
	
	public AutoRedirectPolicyXml(IAutoRedirectPolicy callback)
	{
		if (callback != null)
		{
			mCallback = callback;
		}
	}
	
	/**
	 * Convert the string type to an AutoRedirectPolicy type
	 * @param type  the type string; "am-i-on" maps to AM_I_ON
	 * @return the matching type, NONE otherwise
	 */
	private AutoRedirectPolicy.Type getType(String type)
	{
		AutoRedirectPolicy.Type typeValue;
		
		// Matching ignores case, so "AM-I-ON" also maps to AM_I_ON. Any other value, or a missing
		// type attribute, gives NONE.
		if (type != null && type.equalsIgnoreCase("am-i-on"))
		{
			typeValue = AutoRedirectPolicy.Type.AM_I_ON;
		}
		else
		{
			typeValue = AutoRedirectPolicy.Type.NONE;
		}
		
		return typeValue;
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		int type = xpp.getEventType();
		
		switch (type)
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(AUTOREDIRECT_POLICY))
				{
					// Attributes can be read only while the parser is on the start tag. They are
					// kept in fields until the matching end tag, and a missing attribute comes
					// back as null.
					mSsid = xpp.getAttributeValue(null, SSID);
					mType = xpp.getAttributeValue(null, TYPE);
					mEnabled = xpp.getAttributeValue(null, ENABLE);
				}
				break;
				
			case XmlPullParser.END_TAG:
				if (isCurrentPath(AUTOREDIRECT_POLICY))
				{
					Log.d(TAG, "Found AutoRedirectPolicy for network ", String.format("%s : %s : %s", mSsid, mType, mEnabled) );
					// Default to enable the AUTO Redirect if not defined
					boolean autoredirect = true;
					// Only the word "no", in any case, turns redirect off. For example, "false" or
					// "0" still leaves it enabled.
					if (!StringUtil.isNullOrEmpty(mEnabled))
					{
						autoredirect = !mEnabled.equalsIgnoreCase("no");
					}
					
					// Fires once per AutoRedirect element, at its end tag. The ssid passed on can
					// be null when the attribute is absent.
					mCallback.addAutoRedirectNetwork(mSsid, getType(mType), autoredirect);
				}
				break;
				
			default:
		}
		
		return true;
	}
}
