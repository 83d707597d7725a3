/*
 * Runs an internet-connectivity check over the current Wi-Fi network and turns its result into one
 * state-machine event. onEnter resets the counters and URL index, reads the SSID's timeout, retry
 * and auto-redirect policy, then calls startAmIOnTest, which either posts a suspended event while
 * dozing or sends an asynchronous HTTP GET through the inner OMHttpClientHelper, taking the
 * payload's URLs in turn. The callback acts only while this is still the current state: a 200
 * whose body contains the configured text posts a connected event, with an error code that may be
 * overridden from nearby login history; other positive codes lead to a pre-auth or walled-garden
 * event; failures and timeouts go through handleAmIOnFailure, which retries until the attempt
 * limit and then posts a failure event. The counter, URL index, current entry and trace
 * accumulator fields carry state between a request and its callback.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.database.LoginHistoryDbCreator;
import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.entity.LoginHistory;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.extras.WifiConnectedExtras;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

/**
 * This state will send an HTTP get for a URL specified in the payload along with
 * the expected response. If the HTTP response code is 200, it compares the
 * response data against the expected response; if it matches the connected
 * event is posted, else an auth event is posted. Failed requests are retried
 * up to the configured number of attempts. If the HTTP status code is a
 * positive one other than 200, an auth event is posted.
 */
public class TestAmIOnState extends ConnectionState
{
    /**
     * Fallback range passed to LocationUtil.isWithinVicinity together with the payload's
     * non-portal vicinity when getOverrideData matches login-history locations.
     */
    private static final double DEFAULT_NON_PORTAL_DETECTION_RANGE = 74000.00;
    /**
     * Retries for the SSID below go to this fixed URL instead of the payload's URL list; see
     * retryAmIOnTest.
     */
    private static final String BEZEQ_CAPTIVE_URL = "https://pwcaptive.bezeq.co.il/";
    private static final String BEZEQ_FREE_SSID = "Bezeq Free";

    /**
     * Timeout in seconds for the first attempt; it is also the floor that onEnter and
     * retryAmIOnTest apply to any policy-supplied timeout.
     */
    private static final int DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL = 20;
    /**
     * Timeout in seconds for retries once the policy's retry-timeout iterator is missing or used
     * up.
     */
    private static final int DEFAULT_AMION_ATTEMPT2_TIMEOUT_VAL = 20;

    /**
     * Attempt number, set to 1 in onEnter and raised on each retry; handleAmIOnFailure compares it
     * against mMaxAmIOnCount.
     */
    private int mAmIOnTestCounter;
    /**
     * Attempt limit, 3 by default, replaced by the policy's retry attempts when a timeout policy
     * exists.
     */
    private int mMaxAmIOnCount;

    // Index of the internet test URL currently used from the list of AmIOn urls.
    private int mAmIOnIndex;
    /**
     * Entry used by the latest list-based request; its expected response is matched against the
     * body and passed into the pre-auth result. The fixed-URL retry path does not change it.
     */
    private AmIOnEntry mAmIOnEntry;
    /**
     * URL list from the payload; an empty list makes testConnection post a failure event without
     * sending anything.
     */
    private List<AmIOnEntry> mAmIOnUrlList;
    /**
     * Trace for the request in flight; testConnection replaces it for each request and the
     * callback fills it in.
     */
    private OMAccumulator mAmIOnTraceAccumulator;

    /**
     * Monotonic start time of the check, taken in onEnter.
     */
    private long mAmIOnStartTime;

    /**
     * Timeout policy for the SSID; when it is null, onEnter keeps the default timeout and attempt
     * limit.
     */
    private TimeoutPolicy.Timeout mTimeout;

    /**
     * Per-retry timeouts from the policy; each failure takes one value before the attempt limit is
     * checked.
     */
    private Iterator<Integer> mRetryTimeoutIterator;
    /**
     * Whether the HTTP client follows redirects; the trace records the opposite value as
     * "manualRedirect".
     */
    private Boolean mAutoRedirectEnabled = Boolean.FALSE;

    /**
     * Add Accumulator into the ApplicationAccumulator tree
     */
    private void addAmIOnResponseToAccumulator(HttpResponse response) {
        // Builds an "amion" subtree with URL, status code and the body wrapped in CDATA; it is
        // dropped when the tree has no "connectionFlow" node.
        OMAccumulator amIOnResponseAccumulator = new OMAccumulator("amion");
        amIOnResponseAccumulator.addLeafAccumulator(new OMLeafAccumulator("requestURL", response.getURL()));
        amIOnResponseAccumulator.addLeafAccumulator(new OMLeafAccumulator("httpResponseCode", Integer.valueOf(response.getResponseCode())));
        amIOnResponseAccumulator.addLeafAccumulator(new OMLeafAccumulator("response", StringUtil.encloseWithinCData(response.getResponseBody())));

        OMAccumulator connectionAccumulator = super.getAccumulator().getAccumulator("connectionFlow");
        if (connectionAccumulator != null)
            connectionAccumulator.addAccumulator(amIOnResponseAccumulator);
    }

    /**
     * Delete expired entries from the DB
     */
    private void clearExpiredEntries(LoginHistoryDao dao) {
        // Deletes rows that the DAO considers expired relative to the current wall-clock time in
        // milliseconds.
        long currentTime = System.currentTimeMillis();
        dao.deleteExpiredEntries(currentTime);
    }

    /**
     * Completes a request trace with the request and response details and attaches it to this
     * state's accumulator; a null trace is skipped.
     */
    private void endAmIOnTrace(String requestUrl, String requestUserAgent, String responseData, int responseCode,
                               boolean proxyUsed, boolean noRetry, long traceEndMillis, OMAccumulator accumulator) {
        if (accumulator != null) {
            accumulator.addLeafAccumulator(new OMLeafAccumulator("URL", requestUrl));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("UserAgent", requestUserAgent));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("ResponseData", responseData));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("StatusCode", String.valueOf(responseCode)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("ProxyUsed", String.valueOf(proxyUsed)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("manualRedirect", String.valueOf(noRetry)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("traceEndMillis", String.valueOf(traceEndMillis)));

            super.addAccumulator(accumulator);
        }
    }

    /**
     * Returns the override error code for the network's access type.
     */
    private int getOverrideErrorCode(WiFiNetwork wiFiNetwork) {
        // Unconditional mapping used by getOverrideData when no history entry is near either
        // location, both locations are null and some history entry was a successful login; -1
        // means no override, which postConnectionEvent ignores.
        int overrideErrorCode;

        switch (wiFiNetwork.getAccessType()) {
            case GIS:
            case GC:
            case CG:
            case FLT2:
                overrideErrorCode = 17408;
                break;
            case FLT1:
                overrideErrorCode = 26408;
                break;
            case DS:
                overrideErrorCode = 18408;
                break;
            case FHIS2:
                overrideErrorCode = 27408;
                break;
            default:
                overrideErrorCode = -1;
        }
        return overrideErrorCode;
    }

    /**
     * Returns the override error code based on a previous login error code
     */
    private int getOverrideErrorCode(WiFiNetwork wiFiNetwork, int errorCode) {
        // Maps a matched history entry's error code only for listed codes, else returns -1; for
        // example an FLT1 network with a prior 26000 gives 26408, a DS network with a prior 18100
        // gives 18052, and a DS network with a prior 12345 gives -1.
        int overrideErrorCode = -1;

        switch (wiFiNetwork.getAccessType()) {
            case GIS:
            case GC:
            case CG:
            case FLT2:
                // Any prior code of 900000 or above also maps, in this case and the FLT1 and FHIS2
                // cases.
                if (errorCode == 17050 || errorCode == 14407 || errorCode >= 900000)
                    overrideErrorCode = 17408;
                break;
            case FLT1:
                if (errorCode == 26050 || errorCode == 26000 || errorCode >= 900000)
                    overrideErrorCode = 26408;
                break;
            case DS:
                if (errorCode == 18050) {
                    overrideErrorCode = 18408;
                } else if (errorCode == 18100 || errorCode == 18052) {
                    overrideErrorCode = 18052;
                }
                break;
            case FHIS2:
                if (errorCode == 27050 || errorCode == 27051 || errorCode == 27056 || errorCode >= 900000) {
                    overrideErrorCode = 27408;
                } else if (errorCode == 27052 || errorCode == 27100 || errorCode == 27101 || errorCode == 27515) {
                    overrideErrorCode = 27052;
                }
                break;
            default:
                overrideErrorCode = -1;
                break;
        }

        return overrideErrorCode;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getSocketFactory() {
        SocketFactory socketFactory = null;
        NetworkTransportHelper helper = NetworkTransportHelper.getInstance(mAppContext);
        Network network = helper.getTransportNetwork();
        if (network != null) {
            socketFactory = network.getSocketFactory();
        }
        return socketFactory;
    }

    /**
     * Handles am-i-on failure
     */
    private void handleAmIOnFailure(boolean isTimeout) {

        // With no policy the limit is 3 and the counter starts at 1: the first failure raises it
        // to 2 and retries, the second to 3 and retries, and the third makes it 4, which exceeds
        // 3, so a failure event is posted after three requests. While the policy iterator still
        // has values, the counter is raised but not checked, and the iterator's value becomes the
        // timeout.
        int timeout = DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL;
        if (mRetryTimeoutIterator != null && mRetryTimeoutIterator.hasNext() == true) {
            timeout = mRetryTimeoutIterator.next();
            Log.i(TAG, "Unable to contact sniff server, retrying");
            mAmIOnTestCounter++;
        } else {
            if (++mAmIOnTestCounter > mMaxAmIOnCount) {
                Log.i(TAG, "am-i-on max attempts exceeded, internet test failed");
                postAmIOnFailureEvent(isTimeout);
                return;
            }
            Log.i(TAG, "unable to contact sniff server, retrying");
            timeout = DEFAULT_AMION_ATTEMPT2_TIMEOUT_VAL;
        }

        // Retry with the chosen timeout.
        retryAmIOnTest(timeout);
    }

    /**
     * Checks whether connected
     */
    private boolean isConnected(int responseCode, String responseData, String configuredResponseData) {
        // Connected only for a 200 whose non-empty body contains the non-empty configured text; an
        // empty body or empty configured text gives false.
        boolean result = false;

        if (responseCode == HttpURLConnection.HTTP_OK && !StringUtil.isNullOrEmpty(responseData) &&
                !StringUtil.isNullOrEmpty(configuredResponseData)) {
            result = responseData.contains(configuredResponseData);
        }

        return result;
    }

    /**
     * Returns true if this is the current state.
     */
    private boolean isCurrentState() {
        return mConnectionManagerSM.getCurrentState() == this;
    }

    /**
     * Exact SSID match against the EAP network names stored in application preferences.
     */
    private boolean isDeployedEAPNetwork(Context apContext, WiFiNetwork wifiNetwork) {
        for (String eapNetwork : ApplicationPrefs.getInstance(apContext).getEAPNetworks()) {
            if (eapNetwork.equals(wifiNetwork.mSsid))
                return true;
        }
        return false;
    }

    /**
     * Returns true if the wifi network is a deployed passpoint network
     */
    private boolean isDeployedPasspointNetwork(Context apContext, WiFiNetwork network) {
        // Deployed when the network's Passpoint operator friendly name equals the app's product
        // name; a null friendly name gives false.
        boolean deployed = false;
        String productName = Util.getProductName(apContext);

        String friendlyName = network.getPasspointOperatorFriendlyName();

        if (friendlyName != null && friendlyName.equals(productName)) {
            deployed = true;
            Log.i(TAG, "provider friendly name match");
        }

        return deployed;
    }

    /**
     * Returns true if the http response indicates a redirection.
     */
    private boolean isRedirectErrorCode(int responseCode) {
        // Only 300, 301, 302 and 303 count as redirects; 307, 308 and all other codes give false.
        boolean result = false;

        switch (responseCode) {
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Starts as true: a 200 becomes false only when the non-empty body contains the non-empty
     * configured text, so a 200 with an empty body stays true; a non-200 stays true only for the
     * codes accepted by isRedirectErrorCode.
     */
    private boolean isRedirected(int responseCode, String responseData, String configuredResponseData) {
        boolean result = true;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (!StringUtil.isNullOrEmpty(responseData) &&
                    !StringUtil.isNullOrEmpty(configuredResponseData)) {
                result = !responseData.contains(configuredResponseData);
            }
        } else if (!isRedirectErrorCode(responseCode)) {
            result = false;
        }

        return result;
    }

    /**
     * @return Returns true if the login history entry is a successful login.
     */
    private boolean isSuccessfulLogin(LoginHistory loginHistory) {
        // Codes treated as successful logins when getOverrideData decides whether the
        // unconditional override mapping applies.
        return (loginHistory.getErrorCode() == 18050 || loginHistory.getErrorCode() == 17050 ||
                loginHistory.getErrorCode() == 26050 || loginHistory.getErrorCode() == 27050 ||
                loginHistory.getErrorCode() == 27051 || loginHistory.getErrorCode() == 27056);
    }

    /**
     * Handles a timed-out request: FLT1 networks post an auth event with no response, while others
     * go through the retry path flagged as a timeout; in either case the trace is not completed.
     */
    private void onAmIOnTimeout() {
        Log.i(TAG, "AmIOn timeout for attempt=", mAmIOnTestCounter);
        TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        EnumAuthenticationMethod authType = wiFiNetwork.getAccessType();

        // For FLT1 a timeout posts auth instead of retrying.
        if (authType == EnumAuthenticationMethod.FLT1) {
            Log.i(TAG, "posting auth for", authType);
            postAuthEvent(null);
        } else {
            handleAmIOnFailure(true);
        }
    }

    /**
     * Calls evaluate(false) on the state machine before posting, as the auth path does.
     */
    private void postAmIOnFailureEvent(boolean isTimeoutError) {
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        EnumConnectionMode connMode = payload.getConnectionMode();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        mConnectionManagerSM.evaluate(false);

        AmIOnFailureEvent amionFailureEvent = new AmIOnFailureEvent(isTimeoutError, connMode, wiFiNetwork);
        amionFailureEvent.setAccumulator(mAccumulator);
        amionFailureEvent.setIsTimedOut(isTimeoutError);
        super.postEvent(amionFailureEvent);
    }

    /**
     * Posts a pre-auth event, or a walled garden event when auth is not done
     *
     * @param response The HTTP response received, may be null.
     */
    private void postAuthEvent(HttpResponse response) {
        // Pre-auth is posted when the network supports authentication, unless the connection is
        // OS-initiated while auto-connect is off; for example, OS_CONN with auto-connect off and
        // authentication supported gives a walled-garden event flagged as behind a captive portal.
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        EnumConnectionMode connMode = payload.getConnectionMode();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        boolean supportsAuth = wiFiNetwork.supportsAuthentication();
        boolean isAutoConnectEnabled = mConnectionManagerSM.isAutoConnecEnabled();

        mConnectionManagerSM.evaluate(false);

        if (supportsAuth && !(connMode == EnumConnectionMode.OS_CONN && !isAutoConnectEnabled)) {
            sendPreAuthEvent(response);
        } else {
            Log.i(TAG, "Posting walled garden, Auth required: ", supportsAuth,
                    " AutoConnect: ", isAutoConnectEnabled,
                    " ConnectionMode : ", connMode);
            WalledGardenEvent walledGardenEvent = new WalledGardenEvent(connMode, wiFiNetwork);
            walledGardenEvent.setAccumulator(mAccumulator);
            walledGardenEvent.setBehindCaptivePortal(true);
            super.postEvent(walledGardenEvent);
        }
    }

    /**
     * Posts a connected event if the response contains the configured response
     * data, else an auth event.
     *
     * @param response The HTTP response received.
     */
    private void postConnectionEvent(HttpResponse response, LoginOverrideData loginOverrideData) {
        // Connected when the body contains the current entry's expected response; a null body or
        // no current entry falls through to postAuthEvent.
        boolean connected = false;
        String responseData = response.getResponseBody();
        if (responseData != null && mAmIOnEntry != null) {
            if (responseData.contains(mAmIOnEntry.getResponse())) {
                Log.i(TAG, "found configured response data, AmIOn is true");
                connected = true;
            } else
                Log.e(TAG, "response data does not contain configured response data, AmIOn is false");
        } else
            Log.e(TAG, "failed to determine connectivity as AmIOn config is missing/invalid");

        if (connected) {
            // The error code is chosen in this order: an override other than -1, then 21050 for
            // suggested EAP, deployed Passpoint or deployed EAP networks, then 14407 for
            // identified networks or OS_CONN and UNINITIALIZED modes, else 23000. getOverrideData
            // defaults to 14407, so an override object without a history match still beats the
            // 21050 rule.
            int errcode = 23000;
            TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
            EnumConnectionMode connMode = payload.getConnectionMode();
            WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
            EnumAuthenticationMethod authType = wiFiNetwork.getAccessType();

            if (loginOverrideData != null && loginOverrideData.mOverrideErrorCode != -1) {
                errcode = loginOverrideData.mOverrideErrorCode;
            } else if (mConnectionManagerSM.isSuggestedEAPNetwork(wiFiNetwork) || isDeployedPasspointNetwork(mAppContext, wiFiNetwork) || (wiFiNetwork.supportsEap() && isDeployedEAPNetwork(mAppContext, wiFiNetwork))) {
                errcode = 21050;
            } else if (wiFiNetwork.isIpassIdentifiedNetwork() || connMode == EnumConnectionMode.OS_CONN || connMode == EnumConnectionMode.UNINITIALIZED) {
                errcode = 14407;
            }

            // The inherit source from getOverrideData (0 to 3) goes into the extras; with no
            // override data it is 0.
            WifiConnectedExtras wifiConnectedExtras = new WifiConnectedExtras();
            if (loginOverrideData != null)
                wifiConnectedExtras.setInheritSource(loginOverrideData.mDemeterFlag);
            else
                wifiConnectedExtras.setInheritSource(0);

            // The state machine is told the check succeeded before the connected event is posted.
            mConnectionManagerSM.evaluate(true);

            StateMachineEvent connectedEvent = new WifiConnectedEvent(errcode, connMode, authType, wiFiNetwork, EnumConnectSuccessReason.AM_I_ON, wifiConnectedExtras);
            connectedEvent.setAccumulator(mAccumulator);
            super.postEvent(connectedEvent);
        } else
            postAuthEvent(response);
    }

    /**
     * Posted instead of a request while the device is dozing; it carries the URL list, connection
     * mode and network.
     */
    private void postNetworkAccessSuspendedEvent() {
        Log.i(TAG, "posting network suspended event");
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        List<AmIOnEntry> amIOnUrlList = payload.getAmIOnUrlList();
        EnumConnectionMode connMode = payload.getConnectionMode();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        StateMachineEvent suspendEvent = new NetworkAccessSuspendedEvent(amIOnUrlList, connMode, wiFiNetwork);
        suspendEvent.setAccumulator(mAccumulator);
        super.postEvent(suspendEvent);
    }

    /**
     * Retries the am-i-on test with the given timeout in seconds, at least the
     * default timeout.
     */
    private void retryAmIOnTest(final int timeout) {
        // Clamps the timeout to at least the first-attempt default; for example a policy value of
        // 10 becomes 20.
        int retrySeconds = timeout;
        if (retrySeconds < DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL)
            retrySeconds = DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL;

        TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
        String ssid = null;
        if (payload != null) {
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            if (network != null) {
                ssid = network.getSSID();
            }
        }


        // The fixed-URL path calls testConnection directly, so it skips the doze check and leaves
        // mAmIOnEntry and the URL index unchanged.
        if (!StringUtil.isNullOrEmpty(ssid) && ssid.equals(BEZEQ_FREE_SSID)) {
            Log.i(TAG, "retry amion for", ssid, "using", BEZEQ_CAPTIVE_URL);
            testConnection(BEZEQ_CAPTIVE_URL, Constants.USER_AGENT, retrySeconds);
        } else
            startAmIOnTest(retrySeconds);
    }

    private void sendPreAuthEvent(HttpResponse response) {
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connMode = payload.getConnectionMode();

        Log.i(TAG, "Raising PreAuthEvent for Network=", wiFiNetwork);
        // The result carries the current entry's URL and expected response plus the response,
        // which is null when called from the FLT1 timeout path.
        StateMachineEvent preAuthEvent = new PreAuthEvent(wiFiNetwork, connMode, new AmIOnResult(mAmIOnEntry.getUrl(), mAmIOnEntry.getResponse(), response));
        preAuthEvent.setAccumulator(mAccumulator);
        super.postEvent(preAuthEvent);
    }

    /**
     * Sets the connection info of the payload's network on the accumulator
     */
    private void setConnectionInfo(TestAmIOnPayload payload) {
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connMode = payload.getConnectionMode();
        // Records the network, mode and current session id on this state's accumulator; onEnter
        // does this only for retry payloads.
        ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo(wiFiNetwork, connMode, mAppContext, getAccumulator(), mConnectionManagerSM.getCurrentSessionId());
    }

    /**
     * Performs a connectivity test based on current retry attempts
     */
    private void startAmIOnTest(int requestTimeout) {
        // While dozing no request is sent, so no callback follows and the suspended event ends the
        // check.
        if (super.isDozing()) {
            postNetworkAccessSuspendedEvent();
        } else {
            Log.i(TAG, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds", mAmIOnTestCounter, requestTimeout));
            testConnection(requestTimeout);
        }
    }

    private void startAmIOnTrace(OMAccumulator traceAccumulator, long traceStartMillis) {
        traceAccumulator.addLeafAccumulator(new OMLeafAccumulator("traceStartMillis", String.valueOf(traceStartMillis)));
    }

    /**
     * Takes URLs in turn: with two URLs, attempts 1 and 3 use the first and attempt 2 uses the
     * second, because the index wraps with modulo after each use.
     */
    private void testConnection(int requestTimeout) {
        if (mAmIOnUrlList.size() > 0) {
            // uses the current url, then moves on to the next url for the following test
            mAmIOnEntry = mAmIOnUrlList.get(mAmIOnIndex);
            mAmIOnIndex = (mAmIOnIndex + 1) % mAmIOnUrlList.size();
            Log.i(TAG, String.format("starting connectivity test url: %s", mAmIOnEntry.getUrl()));
        } else {
            Log.e(TAG, "AmIOn entry configured is empty/null");
            postAmIOnFailureEvent(false);
            return;
        }
        testConnection(mAmIOnEntry.getUrl(), mAmIOnEntry.getUserAgent(), requestTimeout);
    }

    /**
     * The source URL to perform connectivity test on.
     *
     * @param uri The URL to perform the test.
     * @param userAgent The user agent of the request.
     * @param requestTimeout Query timeout, in seconds
     */
    private void testConnection(String uri, String userAgent, int requestTimeout) {
        // A call made after the state was left sends nothing, so no callback or event follows.
        if (!isCurrentState()) {
            Log.i(TAG, "Not doing Am_I_On. As current state is not TestAmIOnState");
            return;
        }
        OMHttpClientHelper httpClientHelper = new OMHttpClientHelper();
        httpClientHelper.sendHttpRequest(uri, userAgent, requestTimeout);
        // Each request gets a fresh trace that replaces the previous one; the callback completes
        // whichever trace is current when the response arrives.
        mAmIOnTraceAccumulator = new OMAccumulator("AmIOnTrace");
        startAmIOnTrace(mAmIOnTraceAccumulator, System.currentTimeMillis());
    }

    /**
     * Returns null unless the status code is positive, the access type is one of the seven listed,
     * and isConnected holds for the configured text. In that case it scans the SSID's history for
     * the first entry near the client location (source 3) or near the getThemisLocation value
     * (source 2), checking the client location first on each entry, and derives the error code,
     * which stays 14407 when nothing overrides it.
     */
    LoginOverrideData getOverrideData(WiFiNetwork wiFiNetwork, HttpResponse response, LoginHistoryDao loginHistoryDao, String configuredResponseData, Location cLoc, double dNPVRange) {
        int errorCode;
        LoginHistory history = null;
        int inheritSource = 0;
        int httpResponseCode = response.getResponseCode();
        LoginOverrideData loginOverrideData;

        if (httpResponseCode > 0) {
            EnumAuthenticationMethod authType = wiFiNetwork.getAccessType();

            if (authType == EnumAuthenticationMethod.DS || authType == EnumAuthenticationMethod.GIS ||
                    authType == EnumAuthenticationMethod.GC || authType == EnumAuthenticationMethod.CG ||
                    authType == EnumAuthenticationMethod.FLT2 || authType == EnumAuthenticationMethod.FLT1 ||
                    authType == EnumAuthenticationMethod.FHIS2) {

                // Expired rows are deleted before the query so they cannot match.
                clearExpiredEntries(loginHistoryDao);
                String accessProcedure = NetworkUtil.getAccessProcedure(authType);
                List<LoginHistory> loginHistories = loginHistoryDao.getLoginHistory(wiFiNetwork.getSSID(), accessProcedure);

                boolean result = isConnected(response.getResponseCode(), response.getResponseBody(), configuredResponseData);
                errorCode = 14407;

                if (result) {
                    // inherit source: 3 client location, 2 themis location, 1 both locations null, 0 none
                    int inheritSourceLocal = 0;
                    boolean successfulLoginExists = false;

                    if (loginHistories != null && loginHistories.size() > 0) {
                        Log.i(TAG, "isConnected = true, loginHistory = ", loginHistories);

                        Log.i(TAG, "clientLocation = ", cLoc, " themisLoc = ", wiFiNetwork.getThemisLocation());
                        boolean isAllLocationNull = (cLoc == null && wiFiNetwork.getThemisLocation() == null);
                        for (LoginHistory loginHistoryRes : loginHistories) {
                            // Records whether any scanned entry was a successful login; without a
                            // location match the loop scans every entry.
                            if (!successfulLoginExists)
                                successfulLoginExists = isSuccessfulLogin(loginHistoryRes);

                            if (LocationUtil.isWithinVicinity(cLoc, loginHistoryRes.getClocHash(), dNPVRange, DEFAULT_NON_PORTAL_DETECTION_RANGE)) {
                                history = loginHistoryRes;
                                inheritSourceLocal = 3;
                                break;
                            }
                            if (LocationUtil.isWithinVicinity(wiFiNetwork.getThemisLocation(), loginHistoryRes.getKlocHash(), dNPVRange, DEFAULT_NON_PORTAL_DETECTION_RANGE)) {
                                history = loginHistoryRes;
                                inheritSourceLocal = 2;
                                break;
                            }
                        }

                        // Inherit source is 3 or 2 for a location match, 1 when there is no match
                        // and both locations are null, else 0.
                        if (inheritSourceLocal != 0)
                            inheritSource = inheritSourceLocal;
                        else if (isAllLocationNull)
                            inheritSource = 1;

                        // For example, an FLT2 network matched to an entry with code 17050 gets
                        // 17408, and a match with any unlisted code gets -1. With no match, both
                        // locations null and a successful entry in history, a DS network gets
                        // 18408.
                        if (history != null)
                            errorCode = getOverrideErrorCode(wiFiNetwork, history.getErrorCode());
                        else if (cLoc == null && wiFiNetwork.getThemisLocation() == null && successfulLoginExists)
                            errorCode = getOverrideErrorCode(wiFiNetwork);
                    }

                    loginOverrideData = new LoginOverrideData(errorCode, inheritSource);
                    Log.i(TAG, "LoginOverride = ", loginOverrideData);
                    return loginOverrideData;
                }
            }
        }
        return null;
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // Without a payload no request is sent and the state stays as it is.
        TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
        if (payload == null) {
            Log.e(TAG, "received null payload in TestAmIOnState");
            return;
        }

        if (payload.isRetry()) {
            setConnectionInfo(payload);
        }

        super.addLeafAccumulator(new OMLeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));

        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.CHECKING_CONNECTVITY, network);

        // The state object is reused, so the retry iterator, attempt limit, URL index and counter
        // are reset on each entry.
        mRetryTimeoutIterator = null;
        mMaxAmIOnCount = 3;
        mAmIOnIndex = 0;
        mAmIOnTestCounter = 1;
        mAmIOnUrlList = payload.getAmIOnUrlList();
        mAmIOnStartTime = System.nanoTime();

        mTimeout = CMPolicyManager.getInstance().getTimeout(network.mSsid, TimeoutPolicy.Type.AM_I_ON);

        // The policy's default timeout replaces the default only when it is at least 20 seconds.
        int timeoutSecs = DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL;
        if (mTimeout != null) {
            int defaultTimeout = mTimeout.getDefaultTimeout();
            if (defaultTimeout >= DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL)
                timeoutSecs = defaultTimeout;

            // The policy's retry count replaces the default limit of 3.
            mMaxAmIOnCount = mTimeout.getRetryAttempts();
            mRetryTimeoutIterator = mTimeout.getRetryAttemptsIterator();
        }

        mAutoRedirectEnabled = CMPolicyManager.getInstance().isAutoRedirectEnabled(network.mSsid, AutoRedirectPolicy.Type.AM_I_ON);
        Log.i(TAG, "AutoRedirectEnabled = ", mAutoRedirectEnabled);

        startAmIOnTest(timeoutSecs);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Marks when the check ended, pairing with the start mark written in onEnter.
        super.addLeafAccumulator(new OMLeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
    }

    /**
     * Sends the am-i-on request and handles its response
     */
    private class OMHttpClientHelper implements AsyncHttpCallback {
        /**
         * Treats an error as a timeout when it is a SocketTimeoutException or its lower-cased
         * message contains one of the timeout phrases; a null error or message gives false.
         */
        private boolean checkTimedOut(Throwable error) {
            boolean timedOut = false;
            if (error != null) {
                if (error instanceof SocketTimeoutException) {
                    return true;
                } else if (error.getMessage() != null) {
                    String message = error.getMessage().toLowerCase();
                    if (message.contains("timed out") || message.contains("time out") || message.contains("timedout") || message.contains("timeout")) {
                        timedOut = true;
                    }
                }
            }
            return timedOut;
        }

        private void endAmIOnTrace(int responseCode, String responseData, String requestUrl) {
            // The trace records proxyUsed as false and manualRedirect as the opposite of the
            // auto-redirect setting.
            TestAmIOnState.this.endAmIOnTrace(requestUrl, mAmIOnEntry.getUserAgent(), responseData, responseCode, false, !mAutoRedirectEnabled, System.currentTimeMillis(), mAmIOnTraceAccumulator);
        }

        private boolean maxAmIOnCountExceeded() {
            // True once the attempt counter reaches the limit.
            return (mAmIOnTestCounter >= mMaxAmIOnCount);
        }

        private void onFailure(HttpResponse result) {

            // Ignore failures that arrive after this state was left.
            if (!isCurrentState()) {
                Log.e(TAG, "Will not process response as this is not the current state");
                return;
            }

            String exceptionMessage = "";
            Throwable exception = result.getThrowable();
            if (exception != null)
                exceptionMessage = exception.getMessage();

            Log.e(TAG, "TestAmIOnCallback : onFailure - ", exceptionMessage);
            boolean isTimeoutError = checkTimedOut(exception);

            if (isTimeoutError) {
                onAmIOnTimeout();
            } else {
                // A non-timeout failure records status -1 and an empty body in the trace before
                // retrying.
                endAmIOnTrace(-1, "", result.getURL());
                handleAmIOnFailure(false);
            }
        }

        private void onSuccess(HttpResponse result) {
            int responseCode = result.getResponseCode();
            String responseData = result.getResponseBody();

            // Ignore responses that arrive after this state was left.
            if (!isCurrentState()) {
                Log.i(TAG, "ignoring delayed AmIOn test responses");
                Log.i(TAG, "HttpStatusCode: ", responseCode);
                Log.i(TAG, "ResponseData: ", responseData);
            } else {
                Log.i(TAG, String.format("AmIOn test returned Http status code: %d", responseCode));
                endAmIOnTrace(responseCode, responseData, result.getURL());

                TestAmIOnPayload payload = (TestAmIOnPayload) TestAmIOnState.this.getPayload();
                WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
                EnumAuthenticationMethod authType = wiFiNetwork.getAccessType();
                String configuredResponseData = null;
                if (mAmIOnEntry != null) {
                    configuredResponseData = mAmIOnEntry.getResponse();
                }

                Location cLoc = mConnectionManagerSM.getLocation();
                LoginHistoryDbCreator dbCreator = LoginHistoryDbCreator.getInstance(mAppContext);

                LoginHistoryDao loginHistoryDao = dbCreator.getDb().getLoginHistoryDao();

                // The override data is computed before the status-code branch; it is null for
                // non-positive codes and for access types outside the listed seven.
                LoginOverrideData loginOverrideData = getOverrideData(wiFiNetwork, result, loginHistoryDao, configuredResponseData, cLoc, payload.getNonPortalVicinity());

                // A 200 goes to the connection check; another positive code, or any code on an
                // FLT1 network, goes to auth; a non-positive code elsewhere is treated as a failed
                // attempt and retried.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    postConnectionEvent(result, loginOverrideData);
                } else if (responseCode > 0 || authType.equals(EnumAuthenticationMethod.FLT1)) {
                    postAuthEvent(result);
                } else {
                    Log.e(TAG, "amion failed, http status code: " + responseCode);
                    handleAmIOnFailure(false);
                }
            }
        }

        private void sendHttpRequest(String uri, String userAgent, int requestTimeout) {
            // The same timeout is used for both connecting and reading; redirects follow the
            // policy and the connection pool is closed after use.
            HttpFactory.getIpassHttpClientBuilder()
                    .setSocketFactory(getSocketFactory())
                    .setConnectionTimeout(requestTimeout)
                    .setReadTimeout(requestTimeout)
                    .setFollowRedirects(mAutoRedirectEnabled)
                    .setCloseConnectionPool(true)
                    .createUnsafeIpassHttpClient()
                    .getAsync(uri, userAgent, this);
        }

        @Override
        public void onResponse(HttpResponse result) {
            // Every response, even a late one, is added to the "amion" subtree before being
            // dispatched.
            addAmIOnResponseToAccumulator(result);
            if (result.isSuccess())
                onSuccess(result);
            else
                onFailure(result);
        }
    }

    /**
     * Result of getOverrideData: an error code where -1 means no override, and an inherit source
     * from 0 to 3 that postConnectionEvent passes into the connected event's extras.
     */
    static class LoginOverrideData {
        int mOverrideErrorCode, mDemeterFlag;

        LoginOverrideData(int overrideErrorCode, int demeterFlag) {
            mOverrideErrorCode = -1;
            mDemeterFlag = 0;
            mOverrideErrorCode = overrideErrorCode;
            mDemeterFlag = demeterFlag;
        }

        @Override
        public String toString() {
            return "LoginOverrideData" +
                    "{" +
                    ", mOverrideErrorCode=" + mOverrideErrorCode +
                    ", mDemeterFlag=" + mDemeterFlag +
                    '}';
        }
    }

    /**
     * Registers the state under the name "TestAmIOnState" with the given connection state machine.
     */
    public TestAmIOnState(ConnectionManagerSM connMgr) {
        super("TestAmIOnState", connMgr);
    }
}
