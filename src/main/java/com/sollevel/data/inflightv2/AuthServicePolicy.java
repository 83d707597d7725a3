/*
 * Parses in-flight policy XML into AuthService objects and passes each one to a receiver.
 * processXml is called once per parser event. Start tags open a service, an API or a portal and
 * copy attributes into the working fields, and end tags store the finished API or portal in the
 * current service. At the end of each Service element a clone goes to the callback and the working
 * service is cleared. Those fields carry state from one event to the next, so elements must nest
 * exactly as the paths say, with each UrlEntry inside its API or Portal.
 */
package com.sollevel.data.inflightv2;

import com.sollevel.data.XmlConfig;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class implements support for AuthService policy and endpoint resolution for in-flight 2.0 service.
 *
 * A typical in-flight 2.0 policy contains AuthServices description (see also AuthService)
 */
class AuthServicePolicy extends XmlConfig
{
    private static final String TAG = "SMC.AuthServicePolicy";

    private static final String CMPOLICY = "CMPolicy";

    private static final String INFLIGHT_POLICY = "InflightPolicyV2";

    private static final String AUTH_SERVICES = "AuthServices";

    private static final String SERVICE = "Service";

    private static final String AUTH_METHOD = "authMethod";

    private static final String API = "API";

    private static final String PORTAL = "Portal";

    private static final String URL = "url";

    private static final String USER_AGENT = "useragent";

    private static final String RETRY_INTERVAL = "retryInterval";

    private static final String URL_ENTRY = "UrlEntry";

    private static final String USER_VISIBLE = "visibleToUser";

    private static final String CATEGORY = "category";

    private static final String AIRLINE_CODE = "airlineCode";

    private static final String REFERRAL_ID = "referalID";

    /**
     * Each path is the full element nesting from the document root, so the same element names
     * anywhere else are ignored.
     */
    private static final String[] API_PATH = new String[] { CMPOLICY, INFLIGHT_POLICY, AUTH_SERVICES,
        SERVICE, API };

    private static final String[] PORTAL_PATH = new String[] { CMPOLICY, INFLIGHT_POLICY,
            AUTH_SERVICES, SERVICE, PORTAL };

    private static final String[] PORTAL_URL_PATH = new String[] { CMPOLICY, INFLIGHT_POLICY,
            AUTH_SERVICES, SERVICE, PORTAL, URL_ENTRY };

    private static final String[] SERVICE_PATH = new String[] { CMPOLICY, INFLIGHT_POLICY,
        AUTH_SERVICES, SERVICE };

    private static final String[] SERVICE_URL_PATH = new String[] { CMPOLICY, INFLIGHT_POLICY,
            AUTH_SERVICES, SERVICE, API, URL_ENTRY };

    /**
     * Receives one updateAuthService call per completed Service element, in document order.
     */
    private IAuthServiceReceiver mCallback;

    private AuthService mAuthService;

    private AuthService.Api mApi;

    private AuthService.Portal mPortal;

    private EnumServiceCategory mEnumServiceCategory;

    private String mAuthMethod;

    private String mReferralID;

    public interface IAuthServiceReceiver
    {
        public void updateAuthService(String authMethod, AuthService mAuthService);
    }

    AuthServicePolicy(IAuthServiceReceiver callback)
    {
        mCallback = callback;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int event = parser.getEventType();
        switch (event)
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(SERVICE_PATH))
            {
                // start reading new service, read its attributes
                mAuthMethod = parser.getAttributeValue(null, AUTH_METHOD);
                // A missing authMethod attribute gives null, which is both stored in the
                // AuthService and passed to the callback.
                mAuthService = new AuthService(mAuthMethod);
            }
            else if (isCurrentPath(API_PATH))
            {
                // initialize mApi
                mApi = new AuthService.Api();
                String category = parser.getAttributeValue(null, CATEGORY);
                // The category field is null at each API start, because it is reset after each
                // stored API and starts as null. An API with no category attribute therefore stays
                // null and is dropped at its end tag.
                if (!StringUtil.isNullOrEmpty(category))
                    mEnumServiceCategory = EnumServiceCategory.searchEnum(category);
                mApi.retryInterval = NumberUtil.getInteger(parser.getAttributeValue(
                        null, RETRY_INTERVAL));
            }
            else if (isCurrentPath(SERVICE_URL_PATH))
            {
                // set mApi attributes
                mApi.url = parser.getAttributeValue(null, URL);
                mApi.userAgent = parser.getAttributeValue(null, USER_AGENT);

            }
            else if (isCurrentPath(PORTAL_PATH))
            {
                // initialize mPortal and mReferralID
                mReferralID = parser.getAttributeValue(null, REFERRAL_ID);
                mPortal = new AuthService.Portal();
                mPortal.airlineCode = parser.getAttributeValue(null, AIRLINE_CODE);
                mPortal.userVisible = parser.getAttributeValue(null, USER_VISIBLE);
            }
            else if (isCurrentPath(PORTAL_URL_PATH))
            {
                // set mPortal attributes
                mPortal.url = parser.getAttributeValue(null, URL);
                mPortal.userAgent = parser.getAttributeValue(null, USER_AGENT);
            }
            break;

        case XmlPullParser.END_TAG:
            if (isCurrentPath(API_PATH))
            {
                // Only an API with a resolved category is stored. A later API with the same
                // category replaces the earlier one through Map.put.
                if (mEnumServiceCategory != null)
                {
                    mAuthService.services.put(mEnumServiceCategory, mApi.clone());
                    mEnumServiceCategory = null;
                    mApi = null;
                }
                else Log.i(TAG, "Unable to read this type of category");
            }
            else if (isCurrentPath(SERVICE_PATH))
            {
                // At the end of a service, re-initialize the variables
                mCallback.updateAuthService(mAuthMethod, mAuthService.clone());
                mAuthService = null;
                mAuthMethod = null;
            }
            else if (isCurrentPath(PORTAL_PATH))
            {
                // clone mPortal in a position of mReferralID
                mAuthService.portals.put(mReferralID, mPortal.clone());
                // A later portal with the same referalID replaces the earlier one, and a portal
                // without that attribute is stored under a null key.
                mReferralID = null;
                mPortal = null;
            }
            break;
        }

        return true;
    }
}
