/*
 * Reports the in-flight policy's network-to-auth-service links and each auth service's failover to
 * the receiver as the pull parser walks the policy, acting on start tags only. mSsid holds the
 * ssid of the most recent Network element, so each AuthService child is reported against the
 * network that encloses it. mSsid is not cleared at the Network end tag; a Network without an ssid
 * attribute sets it to null, and its services are then skipped.
 */
package com.sollevel.data.inflightv2;

import com.sollevel.data.XmlConfig;
import com.sollevel.util.NumberUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the networks of the in-flight 2.0 policy and the auth services each one uses, and the
 * failovers of the auth services, e.g.
 * <pre>
 * &lt;CMPolicy&gt;&lt;InflightPolicyV2&gt;
 *   &lt;Networks&gt;&lt;Network ssid="gogoinflight"&gt;&lt;AuthService id="gogo"/&gt;&lt;/Network&gt;&lt;/Networks&gt;
 *   &lt;Failovers&gt;&lt;Failover authServiceId="gogo" failoverServiceId="portal" retries="2"/&gt;&lt;/Failovers&gt;
 * &lt;/InflightPolicyV2&gt;&lt;/CMPolicy&gt;
 * </pre>
 * The auth service ids are the authMethod of the services that AuthServicePolicy reads.
 */
class InflightNetworkPolicy extends XmlConfig
{
    private static final String CMPOLICY = "CMPolicy";
    private static final String INFLIGHT_POLICY = "InflightPolicyV2";

    private static final String[] NETWORK_PATH = {CMPOLICY, INFLIGHT_POLICY, "Networks", "Network"};
    private static final String[] NETWORK_SERVICE_PATH = {CMPOLICY, INFLIGHT_POLICY, "Networks", "Network", "AuthService"};
    private static final String[] FAILOVER_PATH = {CMPOLICY, INFLIGHT_POLICY, "Failovers", "Failover"};

    private final IInflightNetworkReceiver mCallback;
    /**
     * Set at each Network start tag and read by the AuthService elements nested in it.
     */
    private String mSsid;

    interface IInflightNetworkReceiver
    {
        void updateFailOver(String authServiceId, PolicyFailover pf);

        void updateNetworkInfo(String ssid, String authServiceId);
    }

    InflightNetworkPolicy(IInflightNetworkReceiver callback)
    {
        mCallback = callback;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // End tags and text carry nothing this policy needs, so only start tags are examined.
        if (parser.getEventType() != XmlPullParser.START_TAG)
            return true;

        if (isCurrentPath(NETWORK_PATH))
        {
            mSsid = parser.getAttributeValue(null, "ssid");
        }
        else if (isCurrentPath(NETWORK_SERVICE_PATH))
        {
            String id = parser.getAttributeValue(null, "id");
            // A service with no id, or one under a network without an ssid, is not reported.
            if (mSsid != null && id != null)
                mCallback.updateNetworkInfo(mSsid, id);
        }
        else if (isCurrentPath(FAILOVER_PATH))
        {
            String authServiceId = parser.getAttributeValue(null, "authServiceId");
            // A failover without authServiceId is dropped; failoverServiceId may still be null,
            // and retries goes through NumberUtil.getInteger as given.
            if (authServiceId != null)
                mCallback.updateFailOver(authServiceId, new PolicyFailover(
                        parser.getAttributeValue(null, "failoverServiceId"),
                        NumberUtil.getInteger(parser.getAttributeValue(null, "retries"))));
        }
        return true;
    }
}
