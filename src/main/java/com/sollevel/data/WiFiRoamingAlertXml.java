package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Passes roaming alert settings to an IRoamingAlertMgr as the policy is parsed, instead of storing
 * them.
 */
public class WiFiRoamingAlertXml extends XmlConfig
{
    private final String CMPOLICY = "CMPolicy";
    private final String CANNED_POLICY = "CannedPolicy";
    private final String ROAMING_ALERT = "RoamingAlert";
    private final String AUTH_METHOD = "AuthMethod";
    private final String EXCLUDE_NETWORK_LIST = "ExcludeNetworkList";
    private final String NETWORK = "Network";

    private final String ATTR_NAME = "Name";
    private final String ATTR_NOTIFICATIONID = "NotificationID";
    private final String ATTR_SSID = "ssid";
    private final String ATTR_MAC = "mac";

    private final String[] ROAMING_ALERT_PATH           = new String[]{CMPOLICY, CANNED_POLICY, ROAMING_ALERT};
    private final String[] AUTH_METHOD_PATH             = new String[]{CMPOLICY, CANNED_POLICY, ROAMING_ALERT, AUTH_METHOD};
    /**
     * Network entries only match inside an AuthMethod, so mAuthMethod holds the name of the
     * enclosing method when they are reported.
     */
    private final String[] EXCLUDE_NETWORK_PATH         = new String[]{CMPOLICY, CANNED_POLICY, ROAMING_ALERT, AUTH_METHOD,EXCLUDE_NETWORK_LIST,NETWORK};

    final IRoamingAlertMgr mMgr;
    /**
     * Set at an AuthMethod start tag and cleared at its end tag, so it is null outside one.
     */
    String mAuthMethod = null;

    /**
     * IRoamingAlertMgr provides the interface for methods used to enable alerts for specific
     * authentication types and exclude ssid or bssid's from alerting.
     */
    public interface IRoamingAlertMgr
    {
        /**
         * Enables roaming alerts; called when the RoamingAlert element is present.
         * @param enabled is true if enables
         */
        void enableAlerts(boolean enabled);

        /**
         * This method indicates to use the notificationId for the the authMethod.
         * @param authMethod the name of the authMethod from the Name attribute of the RoamingAlert/AuthMethod
         * @param notificationId the notificationId value.
         */
        void addAlert(String authMethod, String notificationId);

        /**
         * This adds the ssid, bssid, or both as a pair to exclude for the authMethod.
         * @param authMethod the name of the authMethod from the Name attribute of the RoamingAlert/AuthMethod
         * @param ssid the ssid of the network to exclude
         * @param bssidMac the bssid MAC address from the mac attribute
         */
        void exludeNetwork(String authMethod,String ssid,String bssidMac);
    }

    /**
     * Construct the ROAMING_ALERT xml object
     * @param mgr receives the parsed roaming alert settings
     */
    public WiFiRoamingAlertXml(IRoamingAlertMgr mgr)
    {
        mMgr = mgr;
    }

    /**
     * parse the SSID and bssid values for ROAMING_ALERT/AUTH_METHOD/EXCLUDE_NETWORK_LIST/NETWORK
     */
    private void parseExcludeNetworkAttributes(XmlPullParser parser)
    {
        String ssid = parser.getAttributeValue(null, ATTR_SSID);
        String bssid = parser.getAttributeValue(null, ATTR_MAC);
        // An absent ssid or mac attribute is passed on as null, so either half of the pair may be
        // missing.
        mMgr.exludeNetwork(mAuthMethod,ssid,bssid);
    }

    /**
     * parse the Name and Notification ID for ROAMING_ALERT/AUTH_METHOD.
     */
    private void parseAuthMethodAttributes(XmlPullParser parser)
    {
        String authMethod = parser.getAttributeValue(null, ATTR_NAME);
        String notificationId = parser.getAttributeValue(null, ATTR_NOTIFICATIONID);

        mAuthMethod = authMethod;
        // A missing Name attribute gives a null authMethod. It is still reported, and it becomes
        // the method for the Network children.
        mMgr.addAlert(authMethod, notificationId);
    }

    private void resetFields()
    {
        mAuthMethod=null;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException,XmlPullParserException
    {
        switch (parser.getEventType())
        {
            // Work is done on START_TAG because attributes can only be read there.
            case XmlPullParser.START_TAG:
                if (isCurrentPath(ROAMING_ALERT_PATH))
                {
                    // Alerts are only ever enabled here. When the RoamingAlert element is absent,
                    // no call is made at all.
                    mMgr.enableAlerts(true);
                }
                else if (isCurrentPath(AUTH_METHOD_PATH))
                {
                    parseAuthMethodAttributes(parser);
                }
                else if (isCurrentPath(EXCLUDE_NETWORK_PATH))
                {
                    parseExcludeNetworkAttributes(parser);
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(AUTH_METHOD_PATH))
                {
                    // Clearing the name here keeps one AuthMethod's name from carrying over to the
                    // next.
                    resetFields();
                }
                break;
        }
        return true;
    }
}
