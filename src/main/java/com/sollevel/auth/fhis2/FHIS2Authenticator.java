/*
 * Runs a Wi-Fi login as a state machine over a list of configs taken from FHIS2LoginData. login()
 * stores the SSID and an iterator over the configs, and attemptLogin() consumes them one at a
 * time. Each config is posted to a login state, which starts an activity to perform its actions
 * and waits for an FHIS2ActionsCompleteEvent on the EventCenter. Most outcomes then pass through a
 * connectivity check (AmIOn). A failure returns to attemptLogin() for the next config. When the
 * configs run out, a probe activity runs if curation fallback is enabled. On Android Q and later,
 * a state that needs an activity while the app is in the background first waits for the
 * foreground. Each outcome is written to the accumulator and broadcast as an OMAuthenticatorEvent.
 */
package com.sollevel.auth.fhis2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.sollevel.R;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.Iterator;

/**
 * Implements IAuthenticator on top of StateMachine. The states are built in createStates() and
 * wired in initializeTransitionTable(), and completion events are turned into notifications in
 * onEvent(). Several setters required by the interface are deliberately no-ops.
 */
@SuppressWarnings("checkstyle:MethodName") public class FHIS2Authenticator extends StateMachine implements IAuthenticator
{

    private static final String TAG = "SMC.FHIS2Authenticator";

    /**
     * Root accumulator that receives every attempt and result record; it must be set through
     * setAccumulator() before login() runs, because each posted event and each recorded result
     * uses it.
     */
    private OMAccumulator mAccumulator;
    /**
     * Login request for the current run; its curationFallback flag decides whether exhausting the
     * configs leads to a probe or to a failure.
     */
    private FHIS2LoginData mFhis2LoginData;
    private String mSsid;
    /**
     * Shared cursor over the configs; each failed attempt advances it, so a config is tried at
     * most once per login() call.
     */
    private Iterator<FHISConfig> configIterator;
    // Delay before an AmIOn attempt, in milliseconds
    private static final int AMION_DELAY = 2000;

    /**
     * Status codes carried by FHIS2ActionsCompleteEvent and FHIS2ProbeCompleteEvent (or produced
     * on a timeout). getSQMErrorCode() maps them to reported codes, and isSuccess() treats only
     * the first three as immediate success.
     */
    static final int ID_LOGIN_SUCCESS = 1;
    static final int SSID_LOGIN_SUCCESS = 2;
    static final int OPEN_ACCESS = 3;
    static final int EXPIRED_SSL = 4;
    static final int UNTRUSTED_SSL = 5;
    static final int INVALID_SSL = 6;
    static final int PROBE_SUCCESS = 7;
    static final int PROBE_FAILED = 8;
    static final int ID_ACTIONS_COMPLETE = 9;
    static final int SSID_ACTIONS_COMPLETE = 10;
    static final int LOGIN_TIMEDOUT = 11;
    static final int PAGE_ERROR = 12;
    /**
     * Action of the broadcast sent by uninitialize() when the authenticator shuts down.
     */
    public static final String ABORT_FHIS_INTENT = "com.smcore.auth.fhis.ABORT_FHIS2";

    /**
     * Probe state timeout for the first call of attemptLogin(), made from login(), when
     * performProbe is true.
     */
    private static final int MAX_PROBE_TIME_SECONDS = 300;
    /**
     * Shorter probe timeout used when the probe follows failed login attempts (performProbe
     * false).
     */
    private static final int MAX_FALLBACK_PROBE_TIME_SECONDS = 180;
    /**
     * Login state budget per config action; for example, a config with 3 actions gets a 120-unit
     * state timeout.
     */
    private static final int TIME_PER_ACTION_SECONDS = 40;

    @Override public void setAuthTimeout(int timeout)
    {
        // ignore
    }

    @Override public void setTLSProtocols(String[] protocols)
    {

    }

    @Override public void setAllowedInSecureLogin(boolean allowed)
    {

    }

    /**
     * Stored only; the states read the accumulator off each posted event.
     */
    @Override public void setAccumulator(OMAccumulator accumulator)
    {
        mAccumulator = accumulator;
    }

    @Override public void setConnectionFlowAccumulator(OMAccumulator accumulator)
    {

    }

    public FHIS2Authenticator(Context context)
    {
        super(context, TAG, TAG);
    }

    @Override protected void createStates()
    {
        // One instance of each state exists for the machine's lifetime, so the fields a state
        // keeps (ssid, config, counters) carry over between visits and are reset in onEnter().
        loginState = new FHIS2LoginState(this);
        waitForAppForegroundState = new FHIS2WaitForAppForegroundState(this);
        amionState = new FHIS2AmIOnState(this);
        probeState = new FHIS2ProbingState(this);
        idleState = new IdleState(this);
        exitState = new ExitState(this);
    }

    @Override public AbstractState getInitialState()
    {
        // The machine starts idle, and only a LoginEvent or BeginProbeEvent moves it out of idle.
        return idleState;
    }

    @Override public AbstractState getFinalState()
    {
        return exitState;
    }

    @Override public String getOwnerName()
    {
        return TAG;
    }

    /**
     * Calls onExit() on the current state first so that its EventCenter receivers are unsubscribed
     * and any login notification is cleared. It then broadcasts the abort intent and stops the
     * machine.
     */
    @Override public void uninitialize()
    {
        Log.i(TAG, "Shutting the Authenticator down..");
        getCurrentState().onExit();
        mContext.sendBroadcast(new Intent(ABORT_FHIS_INTENT));
        shutdown();
    }

    @Override protected void initializeTransitionTable()
    {
        // Idle is the hub. A LoginAttemptCompleteEvent returns the login state to idle, and
        // attemptLogin() then posts either a LoginEvent or a BeginProbeEvent, which both have a
        // route out of idle.
        addTransition(LoginEvent.class, this.idleState, this.loginState);
        // The wait state leads back to login or probe, depending on the isProbe flag in its
        // payload.
        addTransition(WaitForAppForegroundEvent.class, this.loginState,this.waitForAppForegroundState);
        addTransition(LoginEvent.class, this.waitForAppForegroundState,this.loginState);
        // After AmIOn, a failed check leads back to login for the next config, or to probe once
        // the configs are exhausted.
        addTransition(AmIOnEvent.class, this.loginState, this.amionState);
        addTransition(LoginEvent.class, this.amionState, this.loginState);
        addTransition(LoginAttemptCompleteEvent.class, this.loginState, this.idleState);
        addTransition(BeginProbeEvent.class, this.idleState, this.probeState);
        addTransition(BeginProbeEvent.class, this.loginState, this.probeState);
        addTransition(WaitForAppForegroundEvent.class, this.probeState, this.waitForAppForegroundState);
        addTransition(BeginProbeEvent.class, this.waitForAppForegroundState, this.probeState);
        addTransition(BeginProbeEvent.class, this.amionState, this.probeState);
        // A finished probe returns to idle.
        addTransition(ProbeDoneEvent.class, this.probeState, this.idleState);
    }

    @Override public boolean abort()
    {
        return false;
    }

    @Override public void initialize()
    {
        // Starts the state machine in its initial idle state; login() relies on this having
        // happened.
        super.start();
    }

    /**
     * Accepts only FHIS2LoginData; any other type fails at once with code 27001 and no state
     * change.
     */
    @Override public void login(BaseLoginInfo info)
    {
        if (info instanceof FHIS2LoginData)
        {
            Log.i(TAG, "******** FHIS2Authenticator LOGIN ********");
            mFhis2LoginData = (FHIS2LoginData) info;
            mSsid = mFhis2LoginData.ssid;
            // A fresh iterator per login() call restarts the config list from the first entry.
            configIterator = mFhis2LoginData.configs.iterator();
            // True selects the longer probe timeout if the first config already leads to a probe;
            // -1 means no failure code yet.
            attemptLogin(true, -1, false);
        }
        else
        {
            Log.e(TAG, "Cannot perform login. Login info not of proper type");
            notifyConnectionManager(new FHIS2AuthNotification(27001));
        }
    }

    /**
     * Picks the next config and posts a LoginEvent with a timeout scaled by its action count. When
     * the list is empty or exhausted, it probes only if curation fallback is on. A config with no
     * actions ends the run, either with a probe under fallback or with a failure; the remaining
     * configs are not tried. sqmCode is the code from the previous failed attempt, used if no
     * further attempt is made.
     */
    private void attemptLogin(boolean performProbe, int sqmCode, boolean status)
    {
        if (configIterator.hasNext())
        {
            FHISConfig config = configIterator.next();
            Log.i(TAG, "Attempting login with ", config.toString());
            int numActions = config.allActions.size();
            if (numActions > 0)
            {
                // The timeout must be set before posting, so that it applies when the login state
                // is entered.
                setStateTimeout(loginState, numActions * TIME_PER_ACTION_SECONDS);
                StateMachineEvent event = new LoginEvent(mSsid, config);
                event.setAccumulator(mAccumulator);
                super.postEvent(event);
                // Returning here skips the failure notification; the outcome arrives later through
                // onEvent().
                return;
            }
            else
            {
                Log.i(TAG, "No actions present in config!!!");
                if (mFhis2LoginData.curationFallback)
                {
                    probe(performProbe);
                    return;
                }
            }
        }
        else
        {
            if (mFhis2LoginData.curationFallback)
            {
                Log.i(TAG, "Curation fallback enabled. Probing...");
                probe(performProbe);
                return;
            }
            Log.i(TAG, "Auth failed!");
        }
        // Reached only when no event was posted: configs exhausted without fallback, or an empty
        // config without fallback.
        notifyConnectionFailure(sqmCode);
    }

    private void probe(boolean performProbe)
    {
        Log.i(TAG, "Starting probe..");
        // For example, the first call from login() uses 300 and a probe after failed configs uses
        // 180.
        setStateTimeout(probeState, performProbe ? MAX_PROBE_TIME_SECONDS : MAX_FALLBACK_PROBE_TIME_SECONDS);
        StateMachineEvent event = new BeginProbeEvent(mSsid);
        event.setAccumulator(mAccumulator);
        super.postEvent(event);
    }

    /**
     * Records a failed result and notifies the connection manager. -1 stands for no earlier code
     * and becomes 27001, so a login with an empty config list and no fallback reports 27001.
     */
    private void notifyConnectionFailure(int sqmCode)
    {
        if(sqmCode == -1)
        {
            sqmCode = 27001;
        }
        addAuthenticationResult(false, sqmCode);
        notifyConnectionManager(new FHIS2AuthNotification(sqmCode));
    }

    /**
     * Writes five leaf entries: the code, a "1"/"0" status flag, the end time as text and in
     * milliseconds, and the code again as sqmFhisErrorCode. On the failure path it is called once,
     * when attempts are exhausted.
     */
    private void addAuthenticationResult(boolean isSuccess, int sqmErrorCode)
    {
        Log.i(TAG, "SQM_CODE: ", sqmErrorCode);
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode",
                String.valueOf(sqmErrorCode)));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus",
                isSuccess ? "1" : "0"));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime",
                TimeUtil.getCurrentTime()));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis",
                Long.toString(System.currentTimeMillis())));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("sqmFhisErrorCode",
                Integer.toString(sqmErrorCode)));
    }

    @Override public void logoff(String reason)
    {

    }

    @Override public void setUserCreds(String userName, String password, boolean hasDynamicPwd)
    {

    }

    @Override public void setAuthRetryEnabled(boolean enabled)
    {

    }

    @Override public void setSessionId(String sessionId)
    {

    }

    /**
     * Wraps the notification in an OMAuthenticatorEvent and broadcasts it through the EventCenter
     * singleton.
     */
    @Override public void notifyConnectionManager(AuthNotification notification)
    {
        OMAuthenticatorEvent omAuthenticatorEvent;
        omAuthenticatorEvent = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(omAuthenticatorEvent);
    }

    /**
     * Resting state with no behaviour of its own; transitions pass through it between attempts.
     */
    private static class IdleState extends AbstractState
    {
        public IdleState(StateMachine stateMachine)
        {
            super("IdleState", stateMachine);
        }
    }

    /**
     * Final state reported by getFinalState(); no transition in the table leads here.
     */
    private static class ExitState extends AbstractState
    {
        public ExitState(StateMachine stateMachine)
        {
            super("ExitState", stateMachine);
        }
    }

    /**
     * Dispatches the three completion events. Login and AmIOn completions may trigger the next
     * attempt, while a finished probe always reports its code directly. Every event returns true.
     */
    @Override protected boolean onEvent(StateMachineEvent event)
    {
        if(event instanceof LoginAttemptCompleteEvent)
        {
            onLoginAttemptCompleteEvent((LoginAttemptCompleteEvent) event);
        }
        else if(event instanceof AmIOnCompleteEvent)
        {
            onAmIOnCompleteEvent((AmIOnCompleteEvent) event);
        }
        else if(event instanceof ProbeDoneEvent)
        {
            // ProbeDoneEvent always carries a CompletePayload, built in its constructor, so this
            // cast holds.
            CompletePayload payload = (CompletePayload) event.getPayload();
            notifyConnectionManager(new FHIS2AuthNotification(payload.sqmErrorCode));
        }
        return true;
    }

    /**
     * Success is reported immediately. Failure moves on to the next config, passing along this
     * attempt's code, so that if nothing else is tried the last failure code is the one reported.
     */
    private void onLoginAttemptCompleteEvent(LoginAttemptCompleteEvent event)
    {
        if(event.getPayload() instanceof CompletePayload)
        {
            CompletePayload payload = (CompletePayload) event.getPayload();

            if(payload.isSuccess)
            {
                notifyConnectionManager(new FHIS2AuthNotification(payload.sqmErrorCode));
            }
            else
            {
                // performProbe false gives a later probe the 180 timeout, not 300.
                attemptLogin(false, payload.sqmErrorCode, payload.isSuccess);
            }
        }
    }

    /**
     * Same flow as a login completion, but the success notification also carries the success flag.
     */
    private void onAmIOnCompleteEvent(AmIOnCompleteEvent event)
    {
        if(event.getPayload() instanceof CompletePayload)
        {
            CompletePayload payload = (CompletePayload) event.getPayload();
            if(payload.isSuccess)
            {
                notifyConnectionManager(new FHIS2AuthNotification(payload.sqmErrorCode, payload.isSuccess));
            }
            else
            {
                // A failed connectivity check counts as a failed config and advances the iterator.
                attemptLogin(false, payload.sqmErrorCode, payload.isSuccess);
            }
        }
    }

    /**
     * Launches an activity that performs the actions of a config.
     */
    private static class FHIS2LoginState extends BaseFHIS2State
    {
        private static final String TAG = "FHIS2BlobExecutionState";
        /**
         * Created once and subscribed in onEnter(), unsubscribed in onExit(), so completions are
         * received only while this state is current.
         */
        private final ConfigExecutionCompleteReceiver configCompleteReceiver;

        FHIS2LoginState(StateMachine stateMachine)
        {
            super(TAG, stateMachine);
            configCompleteReceiver = new ConfigExecutionCompleteReceiver();
        }

        /**
         * Activities are launched only from the foreground; otherwise the config is handed to the
         * wait state and relaunched on return to login.
         */
        private void handleAppVisiblity(FHISConfig config)
        {
            if(AppVisibilityHelper.isAppInForeground())
            {
                launchFHIS2Activity(config);
            }
            else
            {
                Log.i(TAG, "App is in background, moving to FHIS2WaitForAppForegroundState");
                StateMachineEvent event = new WaitForAppForegroundEvent(ssid, config, false);
                event.setAccumulator(mAccumulator);
                super.postEvent(event);
            }
        }

        /**
         * Reads the SSID and config from the LoginPayload; this state is entered only by
         * LoginEvent, whose payload is always a LoginPayload.
         */
        @Override public void onEnter()
        {
            super.onEnter();
            // Subscribes before launching, so a completion event from the activity cannot arrive
            // unheard.
            EventCenter.getInstance().subscribe(FHIS2ActionsCompleteEvent.class, configCompleteReceiver);
            LoginPayload loginPayload = (LoginPayload) getPayload();
            ssid = loginPayload.ssid;
            config = loginPayload.config;
            /*Attempt to launch new activity, only when app is in foreground
             * for android 10+[Q+]. [Android API 29] */
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                handleAppVisiblity(config);
            }
            else
            {
                launchFHIS2Activity(config);
            }
        }

        /**
         * Unsubscribing here means a late completion from an activity after leaving this state is
         * ignored.
         */
        @Override public void onExit()
        {
            super.onExit();
            EventCenter.getInstance().unsubscribe(configCompleteReceiver);
        }

        /**
         * Statuses that only say the actions finished, or that a timeout or page error occurred,
         * need a connectivity check, so they go to the AmIOn state after AMION_DELAY milliseconds.
         * Other statuses are final: for example, UNTRUSTED_SSL maps to 27012, isSuccess() is
         * false, and a failed LoginAttemptCompleteEvent leads to the next config.
         */
        void onConfigExecutionComplete(int status, FHIS2Info info)
        {
            Log.i(TAG, "Received actions complete with ", status);
            boolean attemptAmIOn = status == ID_ACTIONS_COMPLETE || status == SSID_ACTIONS_COMPLETE ||
                    status == LOGIN_TIMEDOUT || status == PAGE_ERROR;
            if(attemptAmIOn)
            {
                // Loop to make sure we are on wifi before sending the SuccessNotification to ConnMgr
                StateMachineEvent amionEvent = new AmIOnEvent(info, status, config);
                amionEvent.setAccumulator(mAccumulator);
                // The delay gives the network time to settle after the actions before connectivity
                // is tested.
                super.postEvent(amionEvent, AMION_DELAY);
            }
            else
            {
                // Passing null selects the plain status mapping with no AmIOn adjustment.
                int sqmErrorCode = getSQMErrorCode(status, null);
                boolean isSuccess = isSuccess(status);
                // Every attempt is logged under fhis2LoginInfo, whether it succeeded or not.
                accumulateResult(info, sqmErrorCode);
                // Only a successful result is recorded here; a failure is recorded once the login attempts are exhausted.
                if(isSuccess)
                    addAuthenticationResult(isSuccess,sqmErrorCode);
                StateMachineEvent event = new LoginAttemptCompleteEvent(isSuccess, sqmErrorCode);
                event.setAccumulator(mAccumulator);
                super.postEvent(event);
            }
        }

        /**
         * On timeout the attempt continues as LOGIN_TIMEDOUT with an empty info, which routes it
         * to the AmIOn check, not straight to failure.
         */
        @Override public void onTimeout()
        {
            super.onTimeout();
            onConfigExecutionComplete(LOGIN_TIMEDOUT, new FHIS2Info());
        }

        /**
         * Forwards each FHIS2ActionsCompleteEvent from the EventCenter to
         * onConfigExecutionComplete().
         */
        private class ConfigExecutionCompleteReceiver extends OMEventReceiver<FHIS2ActionsCompleteEvent>
        {
            @Override public void onEvent(FHIS2ActionsCompleteEvent event)
            {
                onConfigExecutionComplete(event.status, event.info);
            }
        }
    }

    /**
     * Waits for app to come to foreground and moves back to {@link FHIS2LoginState}
     * or {@link FHIS2ProbingState} when it becomes visible.
     */
    private static class FHIS2WaitForAppForegroundState extends BaseFHIS2State
    {
        private static final String TAG = "FHIS2WaitForAppForegroundState";
        /**
         * Non-null only after entering while the app is in the background; onExit() checks this
         * before unsubscribing.
         */
        private AppVisibilityHandler mAppVisibilityHandler = null;
        /**
         * Set from the payload on each entry; it decides whether returning to the foreground
         * resumes login or probe.
         */
        private boolean isProbe = false;
        FHIS2WaitForAppForegroundState(StateMachine stateMachine)
        {
            super(TAG, stateMachine);
        }

        /**
         * If the app is already in the foreground, it leaves at once. Otherwise it subscribes to
         * visibility changes and posts a notification asking the user to open the app.
         */
        @Override public void onEnter()
        {
            super.onEnter();
            waitForAppForegroundPayload payload = (waitForAppForegroundPayload) getPayload();
            ssid = payload.ssid;
            config = payload.config;
            isProbe = payload.isProbe;
            if(AppVisibilityHelper.isAppInForeground())
            {
                if(!isProbe)
                {
                    moveToLogin();
                }
                else
                {
                    moveToProbe();
                }
            }
            else
            {
                Log.i(TAG, "Launch notification and wait for App to come to foreground.");
                mAppVisibilityHandler = new AppVisibilityHandler();
                EventCenter.getInstance().subscribe(AppVisibilityEvent.class, mAppVisibilityHandler);
                // The notification text includes the SSID, formatted into the fhis_login_message
                // string.
                sendNotification(ssid);
            }
        }

        /**
         * Reposts the saved SSID and config so the login state relaunches the same config without
         * advancing the iterator.
         */
        private void moveToLogin()
        {
            Log.i(TAG, "App visible now, move back to login state");
            StateMachineEvent event = new LoginEvent(ssid, config);
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        }

        /**
         * The probe payload needs only the SSID; its config is null.
         */
        private void moveToProbe()
        {
            Log.i(TAG, "App visible now, move back to Probe state");
            StateMachineEvent event = new BeginProbeEvent(ssid);
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        }

        /**
         * The notification is cancelled on every exit, including when the app was already in the
         * foreground and none was shown.
         */
        @Override public void onExit()
        {
            super.onExit();
            if(mAppVisibilityHandler != null)
            {
                EventCenter.getInstance().unsubscribe(mAppVisibilityHandler);
            }
            clearNotification();
        }

        @Override public void onTimeout()
        {
            super.onTimeout();
        }

        /**
         * Reacts only to foreground events; background events are ignored while waiting.
         */
        private class AppVisibilityHandler extends OMEventReceiver<AppVisibilityEvent>
        {
            @Override public void onEvent(AppVisibilityEvent appVisibilityEvent)
            {
                if(appVisibilityEvent.isInForeground())
                {
                    Log.i(TAG, "App in foreground.");
                    if(!isProbe)
                    {
                        moveToLogin();
                    }
                    else
                    {
                        moveToProbe();
                    }
                }
            }
        }

        private void sendNotification(String ssid)
        {
            com.sollevel.conn.sdk.NotificationManager notificationManager =
                    com.sollevel.conn.sdk.NotificationManager.getInstance();
            // Uses the app's own launch intent, so tapping the notification brings the app forward
            // and raises an AppVisibilityEvent.
            Intent myIntent = mAppContext.getPackageManager().
                    getLaunchIntentForPackage(mAppContext.getPackageName()).setPackage(null);
            PendingIntent pendingIntent = PendingIntent.getActivity
                    (mAppContext, 0, myIntent, 0);
            String msgTitle = mAppContext.getString(R.string.fhis_login_title);
            String msgBody = String.format(mAppContext.getString(R.string.fhis_login_message), ssid);

            Notification fhisLoginNotification = notificationManager.getFHISLoginNotification(mAppContext, msgTitle,
                    msgBody, pendingIntent);
            NotificationManager nm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses notification id 201; clearNotification() cancels by the same id, so the two
            // must match.
            nm.notify(201, fhisLoginNotification);
        }

        private void clearNotification()
        {
            NotificationManager nm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(201);
        }
    }

    /**
     * Checks internet connectivity after the actions of a config have run.
     */
    private static class FHIS2AmIOnState extends BaseFHIS2State implements TestAmIOn.IAmIOnCallback
    {
        /**
         * The counter is reset on each entry, so each config gets its own retry budget.
         */
        private static final String TAG = "FHIS2AmIOnState";
        /**
         * With a budget of 2, the first test uses a timeout of 20 − 5 × 1 = 15 and the second uses
         * 20 − 5 × 2 = 10.
         */
        private static final int MAX_AMION_TRIES = 2;
        private static final int MAX_AMION_TIMEOUT = 20;
        private static final int AMION_TIMER_DECREMENT_STEP = 5;
        private int mAmIOnCounter = 0;

        FHIS2AmIOnState(StateMachine stateMachine)
        {
            super(TAG, stateMachine);
        }

        /**
         * Keeps the config from the AmIOnPayload so accumulateResult() can record its blobId, then
         * starts the first test.
         */
        @Override public void onEnter()
        {
            super.onEnter();
            mAmIOnCounter = 0;
            if (getPayload() != null && getPayload() instanceof AmIOnPayload)
            {
                AmIOnPayload amIOnPayload = (AmIOnPayload) getPayload();
                config = amIOnPayload.config;
            }
            attemptAmIOn();
        }

        /**
         * Any status other than CONNECTED sleeps AMION_DELAY milliseconds on the calling thread
         * and tries again. Once the counter is spent, attemptAmIOn() reports failure.
         */
        @Override public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int httpStatusCode)
        {
            switch (status)
            {
                case CONNECTED:
                    onAttemptComplete(true);
                    break;
                default:
                    // Do not continuously test if not CONNECTED
                    delay(AMION_DELAY);
                    attemptAmIOn();
            }
        }

        /**
         * Each call either starts a new TestAmIOn with this state as the callback, or, after
         * MAX_AMION_TRIES, completes as a failure.
         */
        private void attemptAmIOn()
        {
            if (mAmIOnCounter < MAX_AMION_TRIES)
            {
                mAmIOnCounter += 1;
                int timeout = MAX_AMION_TIMEOUT - (AMION_TIMER_DECREMENT_STEP * mAmIOnCounter);
                TestAmIOn amIOn = new TestAmIOn();
                amIOn.registerCallback(this);
                amIOn.testConnection(mAppContext, 1, timeout, true);
            }
            else
            {
                Log.i(TAG, "Max tries exceeded. Failing this attempt");
                onAttemptComplete(false);
            }
        }

        /**
         * Combines the status from the actions with the connectivity result. For example,
         * SSID_ACTIONS_COMPLETE gives 27051 if connected and 27101 if not, and a success is
         * recorded in the accumulator at once.
         */
        private void onAttemptComplete(boolean success)
        {
            AmIOnPayload payload = (AmIOnPayload) getPayload();
            int sqmErrorCode = getSQMErrorCode(payload.status, success);
            accumulateResult(payload.info, sqmErrorCode);

            // Only a successful result is recorded here; a failure is recorded once the login attempts are exhausted.
            if(success)
                addAuthenticationResult(success, sqmErrorCode);
            // The AmIOn state has no transition for this event; onEvent() handles it and either
            // notifies or posts the next LoginEvent or BeginProbeEvent.
            StateMachineEvent event = new AmIOnCompleteEvent(success, sqmErrorCode);
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        }
    }

    /**
     * Launches an activity that probes the network, used when no config with actions can be applied.
     */
    private static class FHIS2ProbingState extends BaseFHIS2State
    {
        private static final String TAG = "FHIS2ProbingState";
        /**
         * Subscribed only while this state is current, in the same way as the login state's
         * receiver.
         */
        private ProbeCompleteReceiver probeCompleteReceiver;

        FHIS2ProbingState(StateMachine stateMachine)
        {
            super(TAG, stateMachine);
            probeCompleteReceiver = new ProbeCompleteReceiver();
        }

        /**
         * A null config tells launchFHIS2Activity() to start the probe activity, and tells the
         * wait state to return to probing.
         */
        private void handleAppVisiblity()
        {
            if(AppVisibilityHelper.isAppInForeground())
            {
                launchFHIS2Activity(null);
            }
            else
            { 
                Log.i(TAG, "App is background, moving to FHIS2WaitForAppForegroundState");
                // Config is null in case of Probe
                StateMachineEvent event = new WaitForAppForegroundEvent(ssid, null, true);
                event.setAccumulator(mAccumulator);
                super.postEvent(event);
            }
        }

        /**
         * Entered only through BeginProbeEvent, which carries a LoginPayload with a null config.
         */
        @Override public void onEnter()
        {
            super.onEnter();
            // Subscribed before the activity is launched, so its result cannot be missed.
            EventCenter.getInstance().subscribe(FHIS2ProbeCompleteEvent.class, probeCompleteReceiver);
            ssid = ((LoginPayload) getPayload()).ssid;
            // Config is null in case of Probe
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                handleAppVisiblity();
            }
            else
            {
                launchFHIS2Activity(null);
            }
        }

        /**
         * Unlike login, a probe records its result every time, success or failure, since it is the
         * last step of a run.
         */
        private void onProbeComplete(FHIS2Info info, int status, boolean isSuccess)
        {
            // The boolean is boxed and never null here, so the AmIOn-aware mapping applies.
            // PROBE_SUCCESS and PROBE_FAILED fall through to the plain codes 27056 and 27515.
            int sqmErrorCode = getSQMErrorCode(status, isSuccess);
            accumulateResult(info, sqmErrorCode);
            addAuthenticationResult(isSuccess, sqmErrorCode);
            StateMachineEvent event = new ProbeDoneEvent(isSuccess, sqmErrorCode);
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        }

        @Override public void onExit()
        {
            EventCenter.getInstance().unsubscribe(probeCompleteReceiver);
            super.onExit();
        }

        /**
         * A probe that runs past its timeout is reported as PROBE_FAILED with an empty info,
         * giving code 27515.
         */
        @Override public void onTimeout()
        {
            super.onTimeout();
            onProbeComplete(new FHIS2Info(), PROBE_FAILED, false);
        }

        /**
         * Forwards each FHIS2ProbeCompleteEvent from the EventCenter to onProbeComplete().
         */
        private class ProbeCompleteReceiver extends OMEventReceiver<FHIS2ProbeCompleteEvent>
        {
            @Override public void onEvent(FHIS2ProbeCompleteEvent event)
            {
                Log.i(TAG, String.format("Received probe result : %s with %d status code",
                        event.success, event.status));
                onProbeComplete(event.result, event.status, event.success);
            }
        }
    }

    /**
     * Assigned in createStates() and referenced by the transition table and the timeout calls.
     */
    private IdleState idleState;
    private FHIS2LoginState loginState;
    private FHIS2WaitForAppForegroundState waitForAppForegroundState;
    private FHIS2AmIOnState amionState;
    private FHIS2ProbingState probeState;
    private ExitState exitState;

    /**
     * Shared base for the four working states. It keeps the current SSID and config, launches the
     * activity, maps status codes, and writes results. mAccumulator and mAppContext are read from
     * AbstractState.
     */
    private static abstract class BaseFHIS2State extends AbstractState
    {
        protected final String TAG;
        /**
         * Null during a probe; accumulateResult() then records blobID as 0.
         */
        protected FHISConfig config;
        protected String ssid;

        BaseFHIS2State(String name, StateMachine stateMachine)
        {
            super(name, stateMachine);
            TAG = name;
        }

        /**
         * Also overwrites the stored config, so a later accumulateResult() describes the launched
         * config. A null config selects FHIS2ProbeActivity, and any other config selects
         * FHIS2ActionActivity.
         */
        void launchFHIS2Activity(FHISConfig config)
        {
            this.config = config;
            Bundle bundle = new Bundle();
            bundle.putParcelable("config", config);
            bundle.putString("ssid", ssid);
            bundle.putString("initialUrl", mAppContext.getString(R.string.am_i_on_url));

            Class activityClass = config == null ?
                    FHIS2ProbeActivity.class : FHIS2ActionActivity.class;
            Intent activityIntent = new Intent(mAppContext, activityClass);
            activityIntent.putExtras(bundle);
            // NEW_TASK is needed because the activity is started from an application context, not
            // from an activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mAppContext.startActivity(activityIntent);
        }

        /**
         * Plain mapping from a status code to a reported code; any status not listed, including
         * the actions-complete and page-error values, gives 0.
         */
        @SuppressWarnings("checkstyle:NeedBraces")
        private int getSQMErrorCode(int status)
        {
            switch (status)
            {
                case ID_LOGIN_SUCCESS:
                    return 27050;
                case SSID_LOGIN_SUCCESS:
                    return 27051;
                case OPEN_ACCESS:
                    return 27052;
                case UNTRUSTED_SSL:
                    return 27012;
                case EXPIRED_SSL:
                    return 27013;
                case INVALID_SSL:
                    return 27014;
                case PROBE_SUCCESS:
                    return 27056;
                case PROBE_FAILED:
                    return 27515;
                case LOGIN_TIMEDOUT:
                    return 27102;
                default:
                    return 0;
            }
        }

        /**
         * A null isAmIOn uses the plain mapping. Otherwise three statuses get codes that depend on
         * the connectivity result, and the rest fall back to the plain mapping. For example,
         * LOGIN_TIMEDOUT gives 27102 whether or not the check passed.
         */
        int getSQMErrorCode(int status, Boolean isAmIOn)
        {
            // no AmIOn result
            if (isAmIOn == null)
            {
                return getSQMErrorCode(status);
            }

            // successful AmIOn
            if (isAmIOn)
            {
                switch (status)
                {
                    case ID_ACTIONS_COMPLETE:
                        return 27050;
                    case SSID_ACTIONS_COMPLETE:
                        return 27051;
                    case PAGE_ERROR:
                        return 27052;
                    default:
                        return getSQMErrorCode(status);
                }
            }
            // failed AmIOn
            else
            {
                switch (status)
                {
                    case ID_ACTIONS_COMPLETE:
                        return 27100;
                    case SSID_ACTIONS_COMPLETE:
                        return 27101;
                    case PAGE_ERROR:
                        return 27001;
                    default:
                        return getSQMErrorCode(status);
                }
            }
        }

        /**
         * Only these three statuses count as success without a connectivity check.
         */
        boolean isSuccess(int status)
        {
            return status == ID_LOGIN_SUCCESS || status == SSID_LOGIN_SUCCESS || status == OPEN_ACCESS;
        }

        /**
         * Adds every page value and every form from the info as repeated "pages" and "forms"
         * leaves.
         */
        void addPagesToAccumulator(FHIS2Info info, OMAccumulator accumulator)
        {
            for (String page : info.pages.values())
            {
                accumulator.addLeafAccumulator(new OMLeafAccumulator("pages", page));
            }
            for (String form : info.forms)
            {
                accumulator.addLeafAccumulator(new OMLeafAccumulator("forms", form));
            }
        }

        protected void addAuthenticationResult(boolean isSuccess, int sqmErrorCode)
        {
            Log.i(TAG, "SQM_CODE: ", sqmErrorCode);
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode",
                    String.valueOf(sqmErrorCode)));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus",
                    isSuccess ? "1" : "0"));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime",
                    TimeUtil.getCurrentTime()));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis",
                    Long.toString(System.currentTimeMillis())));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator("sqmFhisErrorCode",
                    Integer.toString(sqmErrorCode)));
        }

        /**
         * Finds or creates one shared fhis2LoginInfo child, then adds a new fhis2Attempt child for
         * each call. The attempt holds blobID, the executed actions if present, and the code.
         * Pages and forms go to the shared child, not to the attempt.
         */
        void accumulateResult(FHIS2Info info, int sqmErrorCode)
        {
            String ACCUMULATOR_NAME = "fhis2LoginInfo";
            OMAccumulator accumulator = mAccumulator.getAccumulator(ACCUMULATOR_NAME);

            // Created on the first attempt only; later attempts in the same accumulator reuse it.
            if (accumulator == null)
            {
                accumulator = new OMAccumulator(ACCUMULATOR_NAME);
                mAccumulator.addAccumulator(accumulator);
            }

            OMAccumulator fhis2AttemptAccumulator = new OMAccumulator("fhis2Attempt");
            accumulator.addAccumulator(fhis2AttemptAccumulator);

            long blobId = config == null ? 0 : config.blobId;
            String blobIdString = blobId == 0 ? "0" : Long.toString(blobId);
            fhis2AttemptAccumulator.addLeafAccumulator(new OMLeafAccumulator("blobID",
                    blobIdString));

            // The blob leaf is left out when no actions were executed, for example after a timeout
            // with an empty info.
            if (!StringUtil.isNullOrEmpty(info.executedActions))
            {
                fhis2AttemptAccumulator.addLeafAccumulator(new OMLeafAccumulator(
                    "blob", info.executedActions));
            }

            fhis2AttemptAccumulator.addLeafAccumulator(new OMLeafAccumulator("errorCode",
                    String.valueOf(sqmErrorCode)));

            addPagesToAccumulator(info, accumulator);
        }

        /**
         * Blocks the calling thread; an interrupt only logs and ends the wait early.
         */
        protected void delay(long millis)
        {
            try
            {
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Carries the SSID and config into the login state; it is also used to return from AmIOn and
     * from the wait state.
     */
    private static class LoginEvent extends StateMachineEvent
    {
        LoginEvent(String ssid, FHISConfig config)
        {
            super("LoginEvent");
            mPayload = new LoginPayload(ssid, config);
        }
    }

    /**
     * Result of a login attempt that ended without an AmIOn check.
     */
    private static class LoginAttemptCompleteEvent extends StateMachineEvent
    {
        LoginAttemptCompleteEvent(boolean isSuccess, int sqmErrorCode)
        {
            super("LoginAttemptCompleteEvent");
            mPayload = new CompletePayload(isSuccess, sqmErrorCode);
        }
    }

    /**
     * Stores what is needed to resume, either the config for login or, with isProbe set, just the
     * SSID for probing.
     */
    private static class WaitForAppForegroundEvent extends  StateMachineEvent
    {
        WaitForAppForegroundEvent(String ssid, FHISConfig config, boolean isProbe)
        {
            super("WaitForAppForegroundEvent");
            mPayload = new waitForAppForegroundPayload(ssid, config, isProbe);
        }
    }

    private static class AmIOnEvent extends StateMachineEvent
    {
        AmIOnEvent(FHIS2Info info, int status, FHISConfig config)
        {
            super("AmIOnEvent");
            mPayload = new AmIOnPayload(info, status, config);
        }
    }

    private static class AmIOnCompleteEvent extends StateMachineEvent
    {
        AmIOnCompleteEvent(boolean isSuccess, int sqmErrorCode)
        {
            super("AmIOnCompleteEvent");
            mPayload = new CompletePayload(isSuccess, sqmErrorCode);
        }
    }

    /**
     * The event name differs from the class name; the transition table matches on the class.
     */
    private static class BeginProbeEvent extends StateMachineEvent
    {
        BeginProbeEvent(String ssid)
        {
            super("CurationEvent");
            mPayload = new LoginPayload(ssid, null);
        }
    }

    private static class ProbeDoneEvent extends StateMachineEvent
    {
        ProbeDoneEvent(boolean result, int sqmErrorCode)
        {
            super("ProbeDoneEvent");
            mPayload = new CompletePayload(result, sqmErrorCode);
        }
    }

    /**
     * Shared by LoginEvent and BeginProbeEvent; config is null for a probe.
     */
    private static class LoginPayload extends OMPayload
    {
        private final String ssid;
        private final FHISConfig config;

        public LoginPayload(String ssid, FHISConfig fhisConfig)
        {
            this.ssid = ssid;
            this.config = fhisConfig;
        }
    }

    /**
     * waitForAppForegroundPayload required to matain state
     * to Login state or Probe state.
     */
    private static class waitForAppForegroundPayload extends OMPayload
    {
        private final String ssid;
        private final FHISConfig config;
        private final boolean isProbe;
        public waitForAppForegroundPayload(String ssid, FHISConfig fhisConfig, boolean isProbe)
        {
            this.ssid = ssid;
            this.config = fhisConfig;
            this.isProbe = isProbe;
        }
    }

    /**
     * Carries the action status and page info through the AmIOn check, so the final code and
     * record can be built after the test.
     */
    private static class AmIOnPayload extends OMPayload
    {
        private final FHIS2Info info;
        private final int status;
        private final FHISConfig config;

        private AmIOnPayload(FHIS2Info info, int status, FHISConfig config)
        {
            this.info = info;
            this.status = status;
            this.config = config;
        }
    }

    /**
     * Outcome carried by the three completion events and read in onEvent().
     */
    private static class CompletePayload extends OMPayload
    {
        private final boolean isSuccess;
        private final int sqmErrorCode;
        private CompletePayload(boolean isSuccess, int errorCode)
        {
            this.isSuccess = isSuccess;
            this.sqmErrorCode = errorCode;
        }
    }

    /**
     * Status and info of a finished config run, delivered to the login state's receiver through
     * the EventCenter.
     */
    static class FHIS2ActionsCompleteEvent extends OMEvent
    {
        private final int status;
        private final FHIS2Info info;

        FHIS2ActionsCompleteEvent(int status, FHIS2Info info)
        {
            this.status = status;
            this.info = info;
        }
    }

    /**
     * Probe outcome delivered to the probing state's receiver; success is used directly, with no
     * AmIOn check.
     */
    static class FHIS2ProbeCompleteEvent extends OMEvent
    {
        private final int status;
        private final FHIS2Info result;
        private final boolean success;

        FHIS2ProbeCompleteEvent(int status, FHIS2Info result, boolean success)
        {
            this.status = status;
            this.result = result;
            this.success = success;
        }
    }
}
