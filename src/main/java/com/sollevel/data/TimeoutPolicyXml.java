/*
 * Reads the timeout policy of a CMPolicy document and hands each parsed entry to an ITimeout
 * callback. Start tags of a Timeout, its Network children and their Retry elements fill the fields
 * with the type, timeouts and retry lists. End tags report them: each Network at its own end, then
 * the Timeout default at the Timeout end, after which reset clears the fields for the next
 * Timeout. The callback receives the list objects themselves, and the parser switches to new lists
 * afterwards, so a list the callback keeps is not filled further.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.util.NumberUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimeoutPolicyXml extends XmlConfig
{
    private static final String TIMEOUT_POLICY = "TimeoutPolicy";
    private static final String TIMEOUT_ELEM = "Timeout";
    private static final String TIMEOUT_ATTR = "timeout";
    private static final String RETRYATTEMPTS = "RetryAttempts";
    private static final String RETRY = "Retry";
    private static final String NETWORK = "Network";

    private final String DEFAULT = "default";
    private final String TYPE = "type";
    private final String SSID = "ssid";

    protected final String CMPOLICY = "CMPolicy";
    private final String[] TIMEOUT_PATH = { CMPOLICY, TIMEOUT_POLICY, TIMEOUT_ELEM };
    private final String[] DEFAULT_RETRY_PATH = { CMPOLICY, TIMEOUT_POLICY, TIMEOUT_ELEM, RETRYATTEMPTS, RETRY };
    private final String[] NETWORK_TIMEOUT_PATH = { CMPOLICY, TIMEOUT_POLICY, TIMEOUT_ELEM, NETWORK };
    private final String[] NETWORK_RETRY_PATH = { CMPOLICY, TIMEOUT_POLICY, TIMEOUT_ELEM, NETWORK, RETRYATTEMPTS, RETRY };

    private TimeoutPolicy.Type mType;
    private ArrayList<Integer> mDefaultRetryTimeouts;
    private ArrayList<Integer> mNetworkRetryTimeouts;

    private String mSsid;
    private int mDefaultTimeout;
    private int mNetworkTimeout;
    private ITimeout mCallback;

    public TimeoutPolicyXml(ITimeout callback)
    {
        mDefaultRetryTimeouts = new ArrayList<Integer>();
        mNetworkRetryTimeouts = new ArrayList<Integer>();
        
        if (callback != null)
            mCallback = callback;
    }

    /**
     * Reads the named attribute, which is null when absent, and converts it with
     * NumberUtil.getInteger.
     */
    private int getInt(XmlPullParser xpp, String attrName)
    {
        return NumberUtil.getInteger(xpp.getAttributeValue(null, attrName));
    }

    /**
     * Matches "am-i-on" and "auth-post-cred" ignoring case; null or any other value gives NONE.
     */
    private TimeoutPolicy.Type getType(String type)
    {
        TimeoutPolicy.Type returnType = TimeoutPolicy.Type.NONE;

        if (type != null)
        {
            if (type.compareToIgnoreCase("am-i-on") == 0)
                returnType = TimeoutPolicy.Type.AM_I_ON;
            else if (type.compareToIgnoreCase("auth-post-cred") == 0)
                returnType = TimeoutPolicy.Type.AUTH_POST_CRED;
        }

        return returnType;
    }

    /**
     * mType is left as is, because the next Timeout start tag sets it before any of that Timeout's
     * callbacks run.
     */
    private void reset()
    {
        mSsid = "";
        mDefaultTimeout = 0;
        mNetworkTimeout = 0;
        mDefaultRetryTimeouts = new ArrayList<Integer>();
        mNetworkRetryTimeouts = new ArrayList<Integer>();
    }

    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(TIMEOUT_PATH))
                {
                    // The type set here goes with both the Network callbacks and the default
                    // callback of this Timeout.
                    mType = getType(xpp.getAttributeValue(null, TYPE));
                    mDefaultTimeout = getInt(xpp, DEFAULT);
                }
                else if (isCurrentPath(DEFAULT_RETRY_PATH))
                {
                    // Retry elements directly under the Timeout's RetryAttempts build the default
                    // list, and those under a Network's RetryAttempts build that network's list.
                    // Order follows the document, so Retry values a then b give [a, b].
                    mDefaultRetryTimeouts.add(getInt(xpp, TIMEOUT_ATTR));
                }
                else if (isCurrentPath(NETWORK_RETRY_PATH))
                {
                    mNetworkRetryTimeouts.add(getInt(xpp, TIMEOUT_ATTR));
                }
                else if (isCurrentPath(NETWORK_TIMEOUT_PATH))
                {
                    // A Network carries one ssid and one timeout, which stay in the fields until
                    // its end tag reports them.
                    mSsid = xpp.getAttributeValue(null, SSID);
                    mNetworkTimeout = getInt(xpp, TIMEOUT_ATTR);
                }

                break;

            case XmlPullParser.END_TAG:
                // Network end tags come before the enclosing Timeout end tag, so each network is
                // reported before its Timeout's default. mNetworkRetryTimeouts is renewed after
                // each network is reported.
                if (isCurrentPath(NETWORK_TIMEOUT_PATH))
                {
                    mCallback.addNetworkTimeout(mSsid, mNetworkTimeout, mType, mNetworkRetryTimeouts);
                    mNetworkRetryTimeouts = new ArrayList<Integer>();
                }

                if (isCurrentPath(TIMEOUT_PATH))
                {
                    mCallback.addDefaultTimeout(mDefaultTimeout, mType, mDefaultRetryTimeouts);
                    reset();
                }

                break;
        }

        return true;
    }

    public interface ITimeout
    {
        public void addNetworkTimeout(String ssid, int timeout, TimeoutPolicy.Type type, ArrayList<Integer> networkRetryTimeouts);

        public void addDefaultTimeout(int timeout, TimeoutPolicy.Type type, ArrayList<Integer> defaultRetryTimeouts);
    }
}
