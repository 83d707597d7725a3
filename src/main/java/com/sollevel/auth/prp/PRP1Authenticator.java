/*
 * Runs one PRP login as a small state machine. login moves the machine from idle to lookup, where
 * a PRPAuthConfig is chosen in one of three ways: by an airline code from a flight-info request,
 * by a regex matched in a webview page, or by the first wildcard entry. A login event then moves
 * to the login state, which launches PRP1LoginActivity. The activity reports back only through
 * EventCenter broadcasts, which the current state's receivers turn into state-machine events. Each
 * status result, or the display-state timeout, becomes a PRPLoginDoneEvent whose error code is
 * broadcast to the connection manager.
 */
package com.sollevel.auth.prp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.R;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.fhis2.FHIS2Info;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.data.IpassNwRecord.PRPAuthConfig;
import com.sollevel.data.inflightv2.AuthService.Api;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PRP1Authenticator extends StateMachine implements IAuthenticator
{
    private static final String TAG = "PRP1Authenticator";
    private ExitState exitState;
    private IdleState idleState;
    private PRPLookupState lookupState;
    private PRPLoginState loginState;
    private PRPWebviewDisplayState displayState;
    /**
     * Display state values carried by WebviewDisplayEvent; PRP1LoginActivity broadcasts
     * CAPTCHA_DISPLAYED once its scripts finish.
     */
    final static int CAPTCHA_DISPLAYED = 1;
    final static int CAPTCHA_FINISHED = 2;
    /**
     * 5 * 60 = 300, given to setStateTimeout for the display state; when it expires that state
     * fails the login with code 28012.
     */
    private final static int CAPTCHA_DISPLAY_TIMEOUT = 5 * 60;

    /**
     * Set by setUserCreds and login; onLoginEvent copies un, pwd and ssid into the login payload
     * that PRPLoginState reads.
     */
    private String un;
    private String pwd;
    /**
     * Attached only to the first lookup event; the states then attach their own mAccumulator to
     * each event they post.
     */
    private OMAccumulator accumulator;
    private String ssid;

    /**
     * Both 60, applied to the client that sends the flight-info request in OMHttpClientHelper.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;

    /**
     * Broadcast on EventCenter by PRP1LoginActivity and picked up by the WebviewDisplayReceiver of
     * whichever PRPState has subscribed one.
     */
    static class WebviewDisplayEvent extends OMEvent
    {
        private final int displayState;

        WebviewDisplayEvent(int displayState)
        {
            this.displayState = displayState;
        }
    }

    /**
     * Carries the webview's final outcome; status is the code both PRPState subclasses record and
     * forward as the login-done error code.
     */
    static class WebviewStatusEvent extends OMEvent
    {
        private final boolean success;
        private final FHIS2Info result;
        private final int status;

        WebviewStatusEvent(boolean success, int status, FHIS2Info result)
        {
            this.success = success;
            this.status = status;
            this.result = result;
        }
    }

    /**
     * matchingRegex is the first regex that matched the lookup page, or null when none did; the
     * lookup state compares it by string equality against regex-type uids.
     */
    static class LookupResultEvent extends OMEvent
    {
        private final String matchingRegex;

        LookupResultEvent(String matchingRegex)
        {
            this.matchingRegex = matchingRegex;
        }
    }

    public PRP1Authenticator(Context context)
    {
        super(context, TAG, TAG);
    }

    private static class PRPResultPayload extends OMPayload
    {
        private final int errorCode;
        private final boolean isSuccess;

        private PRPResultPayload(boolean isSuccess, int errorCode)
        {
            this.errorCode = errorCode;
            this.isSuccess = isSuccess;
        }
    }

    /**
     * The transition table has no entry for this event; its result reaches the connection manager
     * through onEvent and onLoginDoneEvent.
     */
    private static class PRPLoginDoneEvent extends StateMachineEvent
    {
        PRPLoginDoneEvent(boolean isSuccess, int errorCode)
        {
            super("PRPLoginDoneEvent");
            mPayload = new PRPResultPayload(isSuccess, errorCode);
        }
    }

    /**
     * config and the lookup flag are fixed at creation; un, pwd and ssid stay null until
     * onLoginEvent fills them.
     */
    private static class PRPLoginPayload extends OMPayload
    {
        private final FHISConfig config;
        private final boolean isWebviewLookupComplete;

        private String un;
        private String pwd;
        private String ssid;

        private PRPLoginPayload(FHISConfig config, boolean isWebviewLookupComplete)
        {
            this.config = config;
            this.isWebviewLookupComplete = isWebviewLookupComplete;
        }
    }

    private static class PRPLoginEvent extends StateMachineEvent
    {
        private PRPLoginEvent(FHISConfig config, boolean isWebviewLookupComplete)
        {
            super("PRPLoginEvent");
            mPayload = new PRPLoginPayload(config, isWebviewLookupComplete);
        }
    }

    private static class PRPLookupPayload extends OMPayload
    {
        private final List<PRPAuthConfig> prpAuthConfigs;
        private final Api flightInfoApi;

        private PRPLookupPayload(List<PRPAuthConfig> prpAuthConfigs, Api flightInfoApi)
        {
            this.prpAuthConfigs = prpAuthConfigs;
            this.flightInfoApi = flightInfoApi;
        }
    }

    private static class PRPLookupEvent extends StateMachineEvent
    {
        PRPLookupEvent(List<PRPAuthConfig> prpAuthConfigs, Api flightInfoApi)
        {
            super("PRPLookupEvent");
            mPayload = new PRPLookupPayload(prpAuthConfigs, flightInfoApi);
        }
    }

    private static class PRPWebviewDisplayPayload extends OMPayload
    {
        private final int displayState;

        private PRPWebviewDisplayPayload(int displayState)
        {
            this.displayState = displayState;
        }
    }

    private static class PRPWebviewDisplayEvent extends StateMachineEvent
    {
        PRPWebviewDisplayEvent(int displayState)
        {
            super("PRPWebviewDisplayEvent");
            mPayload = new PRPWebviewDisplayPayload(displayState);
        }
    }

    /**
     * Loading the States for this state machine.
     */
    @Override
    protected void createStates()
    {
        // initializeTransitionTable reads these fields, so every state must be built here first.
        idleState = new IdleState(this);
        exitState = new ExitState(this);
        lookupState = new PRPLookupState(this);
        loginState = new PRPLoginState(this);
        displayState = new PRPWebviewDisplayState(this);
    }

    @Override
    public AbstractState getFinalState()
    {
        return exitState;
    }

    @Override
    public AbstractState getInitialState()
    {
        return idleState;
    }

    @Override
    public String getOwnerName()
    {
        return TAG;
    }

    @Override
    public void initialize()
    {
        super.start();
    }

    @Override
    protected void initializeTransitionTable()
    {
        // The table holds three transitions: idle to lookup, lookup to login, and login to
        // display. None of them leads to exitState.
        addTransition(PRPLookupEvent.class, idleState, lookupState);
        addTransition(PRPLoginEvent.class, lookupState, loginState);
        addTransition(PRPWebviewDisplayEvent.class, loginState, displayState);

        // Only the display state gets a timeout, so a login that never shows its display stays in
        // the login state until a status event arrives.
        setStateTimeout(displayState, CAPTCHA_DISPLAY_TIMEOUT);
    }

    @Override
    public void login(BaseLoginInfo baseLoginInfo)
    {
        // A null or differently typed BaseLoginInfo is only logged, and no event is posted, so the
        // machine stays idle.
        if (baseLoginInfo == null || !(baseLoginInfo instanceof PRPLoginData))
        {
            Log.e(TAG, "Cannot perform login. Login info not of proper type");
        }
        else
        {
            final PRPLoginData data = (PRPLoginData) baseLoginInfo;

            // Kept on the machine instead of in the lookup payload because onLoginEvent later
            // copies it into the login payload.
            ssid = data.ssid;

            StateMachineEvent evt = new PRPLookupEvent(data.prpAuthConfigs, data.flightInfoApi);
            evt.setAccumulator(accumulator);
            super.postEvent(evt);
        }
    }

    @Override
    public void logoff(String s)
    {
    }

    @Override
    public void notifyConnectionManager(AuthNotification authNotification)
    {
        OMAuthenticatorEvent evt = new OMAuthenticatorEvent(authNotification);
        EventCenter.getInstance().broadcast(evt);
    }

    @Override
    protected boolean onEvent(StateMachineEvent evt)
    {
        // Every event returns true; only the two login event types get extra work here.
        if (evt instanceof PRPLoginEvent)
        {
            return onLoginEvent((PRPLoginEvent) evt);
        }
        else if (evt instanceof PRPLoginDoneEvent)
        {
            return onLoginDoneEvent((PRPLoginDoneEvent) evt);
        }

        return true;
    }

    private boolean onLoginEvent(PRPLoginEvent evt)
    {
        PRPLoginPayload payload = (PRPLoginPayload) evt.getPayload();
        // Fills the same payload object that PRPLoginState.launchPRPLoginActivity reads.
        // Credentials set through setUserCreds after this point are therefore not used for this
        // login.
        payload.un = un;
        payload.ssid = ssid;
        payload.pwd = pwd;

        return true;
    }

    private boolean onLoginDoneEvent(PRPLoginDoneEvent evt)
    {
        PRPResultPayload payload = (PRPResultPayload) evt.getPayload();
        // The success flag is not forwarded; only errorCode goes into the PRPAuthNotification.
        notifyConnectionManager(new PRPAuthNotification(payload.errorCode));

        return true;
    }

    @Override
    public void setAccumulator(OMAccumulator accumulator)
    {
        this.accumulator = accumulator;
    }

    @Override
    public boolean abort()
    {
        return false;
    }

    @Override
    public void setTLSProtocols(String[] protocols)
    {
        // not used
    }

    @Override
    public void setAuthRetryEnabled(boolean enable)
    {
        // not used
    }

    @Override
    public void setUserCreds(String un, String pass, boolean remember)
    {
        // remember is ignored; these values are read only when a PRPLoginEvent is handled.
        this.un = un;
        this.pwd = pass;
    }

    @Override
    public void setAllowedInSecureLogin(boolean isAllowedInSecureLogin)
    {
        // not used
    }

    @Override
    public void uninitialize()
    {
        Log.i(TAG, "Shutting down..");
        // Sends the abort action as a broadcast Intent on the context before the state machine is
        // shut down.
        mContext.sendBroadcast(new Intent("com.smcore.auth.fhis.ABORT_FHIS2"));
        super.shutdown();
    }

    @Override
    public void setConnectionFlowAccumulator(OMAccumulator accumulator)
    {
        // not used
    }

    @Override
    public void setAuthTimeout(int secs)
    {
        // not used
    }

    @Override
    public void setSessionId(String sessionId)
    {
        // not used
    }

    private static class ExitState extends AbstractState
    {
        public ExitState(StateMachine stmc)
        {
            super("ExitState", stmc);
        }
    }

    private static class IdleState extends AbstractState
    {
        public IdleState(StateMachine stmc)
        {
            super("IdleState", stmc);
        }
    }

    /**
     * Base for the login and display states. On entry each state subscribes fresh receivers for
     * the activity's display and status events and routes them to its abstract handlers.
     */
    private static abstract class PRPState extends AbstractState
    {
        PRPState(String name, StateMachine stmc)
        {
            super(name, stmc);
        }

        @Override
        public void onEnter()
        {
            super.onEnter();
            registerWebviewDisplayReceiver();
            registerWebviewStatusReceiver();
        }

        private class WebviewDisplayReceiver extends OMEventReceiver<WebviewDisplayEvent>
        {
            @Override
            public void onEvent(WebviewDisplayEvent event)
            {
                PRPState.this.onDisplayEvent(event);
            }
        }

        abstract void onDisplayEvent(WebviewDisplayEvent displayEvent);

        private class WebviewStatusReceiver extends OMEventReceiver<WebviewStatusEvent>
        {
            @Override
            public void onEvent(WebviewStatusEvent event)
            {
                PRPState.this.onStatusEvent(event);
            }
        }

        abstract void onStatusEvent(WebviewStatusEvent event);

        private WebviewStatusReceiver webviewStatusReceiver;
        private WebviewDisplayReceiver webviewDisplayReceiver;

        void registerWebviewDisplayReceiver()
        {
            // Unsubscribing first keeps a repeated onEnter from leaving two receivers that would
            // each handle the same event.
            unregisterWebviewDisplayReceiver();
            webviewDisplayReceiver = new WebviewDisplayReceiver();
            EventCenter.getInstance().subscribe(WebviewDisplayEvent.class,
                    webviewDisplayReceiver);
        }

        void registerWebviewStatusReceiver()
        {
            unregisterWebviewStatusReceiver();
            webviewStatusReceiver = new WebviewStatusReceiver();
            EventCenter.getInstance().subscribe(WebviewStatusEvent.class,
                    webviewStatusReceiver);
        }

        void unregisterWebviewDisplayReceiver()
        {
            if (webviewDisplayReceiver != null)
                EventCenter.getInstance().unsubscribe(webviewDisplayReceiver);

            webviewDisplayReceiver = null;
        }

        void unregisterWebviewStatusReceiver()
        {
            if (webviewStatusReceiver != null)
                EventCenter.getInstance().unsubscribe(webviewStatusReceiver);

            webviewStatusReceiver = null;
        }

        /**
         * Drops both subscriptions; PRPLoginState calls this on exit, so once it has exited its
         * receivers no longer handle display or status events.
         */
        public void reset()
        {
            unregisterWebviewStatusReceiver();
            unregisterWebviewDisplayReceiver();

            webviewStatusReceiver = null;
            webviewDisplayReceiver = null;
        }

        /**
         * The posted event is handled by PRP1Authenticator.onEvent, which turns its error code
         * into a connection-manager notification.
         */
        void notifyLoginDone(boolean successful, int errorCode)
        {
            PRPLoginDoneEvent evt =
                    new PRPLoginDoneEvent(successful, errorCode);
            evt.setAccumulator(mAccumulator);
            super.postEvent(evt);
        }

        /**
         * statusCode is written twice, under connectionStatusCode and sqmFhisErrorCode, and
         * connectionStatus is the "1" or "0" passed by the callers.
         */
        void addAuthenticationResult(String connectionStatus, int statusCode)
        {
            Log.i(TAG, "SQM_CODE: ", statusCode);

            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", String.valueOf(statusCode)));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", connectionStatus));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("sqmFhisErrorCode", Integer.toString(statusCode)));
        }
    }

    private static class PRPLoginState extends PRPState
    {
        private static final String TAG = "PRPLoginState";

        private FHISConfig config;

        PRPLoginState(StateMachine stmc)
        {
            super("PRPLoginState", stmc);
        }

        @Override
        public void onEnter()
        {
            // Resetting first clears config and any receivers from an earlier entry; super.onEnter
            // then subscribes new ones before the activity starts, so its first broadcasts are not
            // missed.
            reset();
            super.onEnter();
            launchPRPLoginActivity();
        }

        private void launchPRPLoginActivity()
        {
            // This is the PRPLoginEvent payload, which already carries the credentials and SSID
            // that onLoginEvent copied in.
            PRPLoginPayload payload = (PRPLoginPayload) getPayload();
            this.config = payload.config;

            Bundle bundle = new Bundle();
            bundle.putParcelable("config", config);
            bundle.putString("ssid", payload.ssid);
            bundle.putString("un", payload.un);
            bundle.putString("pwd", payload.pwd);
            bundle.putString("action", "login");
            bundle.putString("initialUrl", mAppContext.getString(R.string.am_i_on_url));

            Intent intent = new Intent(mAppContext, PRP1LoginActivity.class);
            intent.putExtras(bundle);
            int flags;
            // After a regex lookup the activity is already open, so REORDER_TO_FRONT brings that
            // instance forward. The airline-code and direct wildcard paths pass false and use
            // CLEAR_TOP, the same flags the lookup launch uses.
            if (payload.isWebviewLookupComplete) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            } else {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            }
            intent.setFlags(flags);
            mAppContext.startActivity(intent);
        }

        @Override
        void onDisplayEvent(WebviewDisplayEvent displayEvent)
        {
            Log.i(TAG, "Received display event : ", displayEvent.displayState);
            // Any display state value triggers the move to PRPWebviewDisplayState, where the 300
            // timeout applies.
            StateMachineEvent event = new PRPWebviewDisplayEvent(displayEvent.displayState);
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        }

        @Override
        void onStatusEvent(WebviewStatusEvent statusEvent)
        {
            Log.i(TAG, String.format("Received result : %s with %d status code", statusEvent.success,
                    statusEvent.status));
            // A status arriving before any display event finishes the login directly from this
            // state.
            addAuthenticationResult(statusEvent.success ? "1" : "0", statusEvent.status);
            notifyLoginDone(statusEvent.success, statusEvent.status);
        }

        @Override
        public void onExit()
        {
            super.onExit();
            reset();
        }

        public void reset()
        {
            super.reset();
            config = null;
        }
    }

    private static class PRPWebviewDisplayState extends PRPState
    {
        private static final String TAG = "PRPWebviewDisplayState";

        PRPWebviewDisplayState(StateMachine stmc)
        {
            super("PRPWebviewDisplayState", stmc);
        }

        @Override
        void onDisplayEvent(WebviewDisplayEvent displayEvent)
        {
            // Once the display state is active, further display events are only logged.
            Log.i(TAG, "received display event");
        }

        @Override
        public void onEnter()
        {
            super.onEnter();
        }

        @Override
        void onStatusEvent(WebviewStatusEvent statusEvent)
        {
            Log.i(TAG, String.format("Received result : %s with %d status code", statusEvent.success,
                    statusEvent.status));
            addAuthenticationResult(statusEvent.success ? "1" : "0", statusEvent.status);
            notifyLoginDone(statusEvent.success, statusEvent.status);
        }

        @Override
        public void onTimeout()
        {
            // Reached when the display state outlasts CAPTCHA_DISPLAY_TIMEOUT. It records and
            // reports code 28012 through the same login-done path that a failed status event
            // takes.
            super.onTimeout();
            addAuthenticationResult("0", 28012);
            StateMachineEvent evt =
                    new PRPLoginDoneEvent(false, 28012);
            evt.setAccumulator(mAccumulator);
            super.postEvent(evt);
        }
    }

    /**
     * Chooses one PRPAuthConfig, trying the airline code first, then a regex lookup in the
     * webview, then the first wildcard. Each path ends either in performLogin or, when nothing
     * matches, in a log line with no event posted.
     */
    private static class PRPLookupState extends AbstractState
    {
        private static final String TAG = "PRPLookupState";

        PRPLookupState(StateMachine stmc)
        {
            super("PRPLookupState", stmc);
        }

        @Override
        public void onEnter()
        {
            super.onEnter();

            // Clears a receiver left from an earlier entry before a new lookup starts.
            unregisterLookupResultReceiver();

            PRPLookupPayload payload = (PRPLookupPayload) getPayload();
            List<PRPAuthConfig> configs = payload.prpAuthConfigs;

            // The request is sent only when an API URL exists and at least one config is keyed by
            // airline code; returning after the first such config means a single request is sent.
            if (payload.flightInfoApi != null && payload.flightInfoApi.url != null)
            {
                for (PRPAuthConfig config : configs)
                {
                    if (config.getUidType().equals("airline_code"))
                    {
                        new OMHttpClientHelper().sendRequest(payload.flightInfoApi.url,
                        		payload.flightInfoApi.userAgent);
                        return;
                    }
                }
            }

            // Reached when there is no flight-info URL or no airline-code config; the regex check
            // runs right away.
            checkForRegex(configs);
        }

        @Override
        public void onExit()
        {
            super.onExit();
            unregisterLookupResultReceiver();
        }

        private void checkForRegex(List<PRPAuthConfig> configs)
        {
            ArrayList<String> regexes = new ArrayList<String>();

            for (PRPAuthConfig config : configs)
            {
                // Regex-type uids are collected in list order, and the activity reports the first
                // of them that matches the page.
                if (config.getUidType().equals("regex"))
                    regexes.add(config.getUid());
            }            

            if (regexes.size() > 0)
            {
                // The receiver is subscribed before the activity starts so the activity's
                // LookupResultEvent cannot arrive unheard.
                registerLookupResultReceiver();

                Bundle bundle = new Bundle();
                bundle.putString("action", "lookup");
                bundle.putString("initialUrl", mAppContext.getString(R.string.am_i_on_url));
                bundle.putStringArrayList("regexes", regexes);

                Intent intent = new Intent(mAppContext, PRP1LoginActivity.class);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mAppContext.startActivity(intent);
            }
            else {
                // false because no lookup webview was opened, so the login activity is started
                // with CLEAR_TOP.
                checkForWildcard(configs, false);
            }
        }

        private void checkForWildcard(List<PRPAuthConfig> configs, boolean isWebviewLookupComplete)
        {
            for (PRPAuthConfig config : configs)
            {
                if (config.isWildcard())
                {
                    performLogin(config, isWebviewLookupComplete);
                    return;
                }
            }

            // Nothing is posted here, so the machine remains in the lookup state.
            Log.i(TAG, "No valid PRP configuration present. Failing");
        }

        private void onFlightInfoResponse(String airlineCode)
        {
            List<PRPAuthConfig> configs = ((PRPLookupPayload) getPayload()).prpAuthConfigs;
            for (PRPAuthConfig config : configs)
            {
                // A null airlineCode, which every failed request produces, skips the matching and
                // falls through to the regex check.
                if (config.getUidType().equals("airline_code")
                        && airlineCode != null && config.getUid().equals(airlineCode))
                {
                    performLogin(config, false);
                    return;
                }
            }

            checkForRegex(configs);
        }

        private class LookupResultReceiver extends OMEventReceiver<LookupResultEvent>
        {

            @Override
            public void onEvent(LookupResultEvent event)
            {
                // The configs are read from the lookup state's current payload when the event
                // arrives.
                List<PRPAuthConfig> configs = ((PRPLookupPayload) PRPLookupState.this.getPayload()).prpAuthConfigs;

                PRPAuthConfig matchingConfig = null;

                if (event.matchingRegex != null)
                {
                    for (PRPAuthConfig config : configs)
                    {
                        if (config.getUidType().equals("regex") && config.getUid().equals(
                                event.matchingRegex))
                        {
                            // A clone of the matching config is passed on, not the entry held in
                            // the payload list.
                            matchingConfig = config.clone();
                            break;
                        }
                    }
                }

                // true so the login state brings the lookup webview forward instead of clearing
                // it; the wildcard fallback passes true for the same reason.
                if (matchingConfig != null)
                    performLogin(matchingConfig, true);
                else
                    checkForWildcard(configs, true);
            }

        }

        private class OMHttpClientHelper implements AsyncHttpCallback
        {
            /**
             * The pending request holds the state only weakly; if the state has been collected,
             * the response is dropped.
             */
            final private WeakReference<PRPLookupState> mStateReference;

            private OMHttpClientHelper()
            {
                mStateReference = new WeakReference<PRPLookupState>(PRPLookupState.this);
            }

            private void sendRequest(String url, String userAgent)
            {
                HttpFactory.getIpassHttpClientBuilder().
                		setConnectionTimeout(CONNECT_TIMEOUT).setReadTimeout(READ_TIMEOUT)
                        .setFollowRedirects(true).createIpassHttpClient()
                        .getAsync(url, userAgent, null, this);
            }

            @Override
            public void onResponse(HttpResponse httpResponse)
            {
                // Success needs the path Response.flightInfo.airlineCode; getJSONObject and
                // getString throw JSONException if a key is missing. Any failure, whether
                // non-success, a null body or a bad JSON path, ends in onFlightInfoResponse(null),
                // so the regex and wildcard checks still run.
                if (httpResponse.isSuccess())
                {
                    String responseBody = httpResponse.getResponseBody();
                    if (responseBody != null)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String airlineCode = jsonObject.getJSONObject("Response")
                                    .getJSONObject("flightInfo").getString("airlineCode");
                            if (mStateReference.get() != null)
                            {
                                mStateReference.get().onFlightInfoResponse(airlineCode);
                                return;
                            }
                        }
                        catch (JSONException je)
                        {
                            Log.e(TAG, je.getMessage());
                        }
                    }
                }

                if (mStateReference.get() != null)
                    mStateReference.get().onFlightInfoResponse(null);
            }
        }

        private void performLogin(PRPAuthConfig config, boolean isWebviewLookupComplete)
        {
            // The config blob is parsed with -1L and Source.PRP, and the result travels in the
            // login event to PRPLoginState.
            FHISConfig fhisConfig = FHISConfig.parseJson(-1L, config.getBlob(),
                    FHISConfig.Source.PRP);

            StateMachineEvent evt = new PRPLoginEvent(fhisConfig, isWebviewLookupComplete);
            evt.setAccumulator(mAccumulator);
            super.postEvent(evt);
        }

        private LookupResultReceiver lookupResultReceiver;

        private void registerLookupResultReceiver()
        {
            // Unsubscribing first keeps this state to one lookup receiver at a time.
            unregisterLookupResultReceiver();
            lookupResultReceiver =
                    new LookupResultReceiver();
            EventCenter.getInstance().subscribe(
                    LookupResultEvent.class, lookupResultReceiver);
        }

        private void unregisterLookupResultReceiver()
        {
            if (lookupResultReceiver != null)
                EventCenter.getInstance().unsubscribe(lookupResultReceiver);

            lookupResultReceiver = null;
        }
    }
}
