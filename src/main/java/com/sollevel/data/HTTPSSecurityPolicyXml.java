/*
 * Collects the allowed TLS protocol versions for each network from the HTTPSSecurityPolicy section
 * and hands each network's list to a callback. Start tags record the Network's ssid attribute,
 * reset the list at each Protocols element and add each non-empty Protocol value. The Network end
 * tag then passes the ssid and a new array to IProtocols and clears the list. The state is held in
 * fields between events, so an instance works through one document in sequence.
 */
package com.sollevel.data;

import android.text.TextUtils;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing of Security Policies specific to HTTPS
 * 
 * Right now the HTTPS support is limited only to specifying allowed TLS protocol versions per SSID.
 */
public class HTTPSSecurityPolicyXml extends XmlConfig {

	private static final String TAG = "OM.HTTPSSecurityPolicyXml";

	
	/**
	 * Called once for each Network element that yielded at least one non-empty protocol value.
	 */
	public interface IProtocols
	{
		void addNetworkProtocols(String ssid, String[] protocols);
	}
	
	// Policy tags
    private static final String CMPOLICY 			= "CMPolicy";
	private static final String SECURITY_POLICY 	= "HTTPSSecurityPolicy";
	private static final String NETWORK 			= "Network";
	private static final String PROTOCOLS			= "Protocols";
	private static final String PROTOCOL			= "Protocol";
	
	private static final String VALUE 			= "value";
	private static final String SSID 			= "ssid";
	
	private IProtocols mCallback;
	
	private String mSsid;
	private String value;
	private List<String> protocols = new ArrayList<String>();
	
	
	// Path definitions
	private final String[] TLS_NETWORK_PATH           = {CMPOLICY, SECURITY_POLICY, NETWORK};
	private final String[] TLS_NETWORK_PROTOCOLS_PATH = {CMPOLICY, SECURITY_POLICY, NETWORK, PROTOCOLS};
	private final String[] TLS_NETWORK_PROTOCOL_PATH  = {CMPOLICY, SECURITY_POLICY, NETWORK, PROTOCOLS, PROTOCOL};
	
	public HTTPSSecurityPolicyXml(IProtocols callback)
	{
		if (callback != null)
		{
			mCallback = callback;
		}
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException,
			XmlPullParserException {
        switch(xpp.getEventType()) {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(TLS_NETWORK_PATH)) {
            	mSsid = xpp.getAttributeValue(null, SSID);
            } else if (isCurrentPath(TLS_NETWORK_PROTOCOLS_PATH)){
            	// Because the list is reset here, only the last Protocols block inside a Network
            	// contributes its values.
            	protocols.clear();
            } else if (isCurrentPath(TLS_NETWORK_PROTOCOL_PATH)){
            	value = xpp.getAttributeValue(null, VALUE);
            	
            	if (!StringUtil.isNullOrEmpty(value))
            		protocols.add(value);
            }
            break;
        case XmlPullParser.END_TAG:
        	// A Network with no collected values produces no callback, and clearing after the call
        	// keeps its values out of the next network.
        	if (isCurrentPath(TLS_NETWORK_PATH) && protocols.size() > 0) {
                Log.i(TAG, "Found TLS protocols for network", mSsid, TextUtils.join(";", protocols));
                mCallback.addNetworkProtocols(mSsid, protocols.toArray(new String[0]));
                protocols.clear();
            }
                        
        }
        return true;
	}

}
