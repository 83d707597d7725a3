/*
 * Runs an FLT2 login as an event-driven state machine. login posts a lookup event, and the
 * transition table moves the machine from idle to lookup, captcha display, captcha validation and
 * authentication, then back to idle. Failure events also return the machine to idle, and logoff is
 * accepted from any state. Values captured in login (captcha APIs, network name, originating
 * server) and inherited credentials are copied into events as onEvent sees them. createStates must
 * run before initializeTransitionTable, because the table reads the state fields it fills.
 */
package com.sollevel.auth.flt2;

import android.content.Context;

import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.payload.AuthResponsePayload;
import com.sollevel.auth.flt2.states.AuthenticationState;
import com.sollevel.auth.flt2.states.CaptchaDisplayState;
import com.sollevel.auth.flt2.states.CaptchaValidationState;
import com.sollevel.auth.flt2.states.FLT2LookupState;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisLoginInfo;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.states.ExitState;
import com.sollevel.auth.gis.states.IdleState;
import com.sollevel.auth.gis.states.LoggingOutState;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.renberen.captcha.CaptchaLauncher;

import java.util.ArrayList;

public class FLT2Authenticator extends GISAuthenticator implements IFLT2Authenticator
{
    private static final String TAG = "FLT2Authenticator";

    /**
     * Stays null until createStates runs, so setAuthTimeout and the transition table depend on
     * that call having happened first.
     */
    private AuthenticationState mAuthenticationState;
    private CaptchaDisplayState mCaptchaDisplayState;
    private CaptchaValidationState mCaptchaValidationState;
    private FLT2LookupState mLookupState;
    private LoggingOutState mLoggingOutState;
    /**
     * Set by login and copied into each CaptchaLaunchEvent payload.
     */
    private String mNetworkName;
    /**
     * URL of the first AmIOn entry, passed as the lookup target.
     */
    private String mOriginatingServer;
    /**
     * Both captcha API objects come from the last login call and are handed to every
     * CaptchaValidationEvent.
     */
    private AuthService.Api mCaptchaRequestApi;
    private AuthService.Api mCaptchaValidateApi;
    private boolean mIsVisibilityListenerRegistered;
    /**
     * The three foreground flags are only stored by setForegroundInfo and read back by their
     * getters.
     */
    private boolean mIsForeground;
    private boolean mIsUserInitiatedConnection;

    public FLT2Authenticator(Context context)
    {
        super(context, TAG, TAG);
    }

    /**
     * @return true if the event was handled successfully
     */
    private boolean onAuthFailureEvent(AuthFailureEvt event)
    {
        // The post-auth AmIOn flag is set on this failure path and on captcha validation failure,
        // but not on success.
        FLT2AuthNotification notification = new FLT2AuthNotification(event.getErrorCode());
        notification.performPostAuthAmIOn(true);
        notifyConnectionManager(notification);

        return true;
    }

    /**
     * @return true if the event was handled successfully
     */
    private boolean onAuthSuccessEvent(AuthSuccessEvt event)
    {
        // remember the logoff URL
        mLogOffURL = event.getLogoffURL();

        FLT2AuthNotification notification = new FLT2AuthNotification(event.getResponseCode());
        notification.setRedirectionUrl(event.getRedirectionURL());
        notifyConnectionManager(notification);

        return true;
    }

    /**
     * Add the IsHasDynPwd to the payload
     */
    private boolean onAuthenticationEvent(AuthenticationEvent event)
    {
        // Copies the inherited dynamic-password flag into the event before the machine enters the
        // authentication state.
        event.setHasDynPassword(mHasDynamicPwd);

        return true;
    }

    /**
     * Add the networkName to the payload
     */
    private boolean onCaptchaLaunchEvent(CaptchaLaunchEvent event)
    {
        event.setNetworkName(mNetworkName);

        return true;
    }

    /**
     * @return true if the event was handled successfully
     */
    private boolean onCaptchaValidationEvent(CaptchaValidationEvent event)
    {
        // Credentials and session id are the inherited fields as they stand now; if they were
        // never set, the payload carries whatever those fields hold.
        event.setCaptchaValidationParams(mCaptchaRequestApi, mCaptchaValidateApi);
        event.setCreds(mUserName, mPassword);
        event.setTlsProtocols(getTLSProtocols());
        event.setSessionId(mSessionId);
        return true;
    }

    private boolean onCaptchaValidationFailedEvent(CaptchaValidationFailedEvent event)
    {
        // The payload must be an AuthResponsePayload, otherwise this cast throws
        // ClassCastException.
        AuthResponsePayload payload = (AuthResponsePayload) event.getPayload();
        FLT2AuthNotification notification = new FLT2AuthNotification(payload.getErrorCode());
        notification.performPostAuthAmIOn(true);
        notifyConnectionManager(notification);

        return true;
    }

    /**
     * @return true if the event was handled successfully
     */
    private boolean onLogoffDoneEvt()
    {
        Log.i(TAG, "LogOff Success");
        Log.i(TAG, "***************************** LOGOFF END *****************************\n");

        // Reports success only; the logoff URL kept from authentication is not cleared here.
        notifyConnectionManager(new FLT2AuthNotification(GisAuthNotification.GIS_LOGOFF_SUCCESS));

        return true;
    }

    /**
     * @return true if the event was handled successfully.
     */
    private boolean onLookupFailedEvent(LookupFailedEvt event)
    {
        notifyConnectionManager(new FLT2AuthNotification(event.getErrorCode()));

        return true;
    }

    private void postLookupEvent(String amIOnData)
    {
        Log.logDiagInfoEx(TAG, "******** LOGIN ********");

        // Carries the originating server chosen in login, so that field must be set before this is
        // called.
        LookupEvt lookupEvent =
                new LookupEvt(mOriginatingServer, amIOnData, getTLSProtocols(), isAllowedInSecureLogin());
        // The accumulator is attached before posting so the event is built fully when the machine
        // receives it.
        lookupEvent.setAccumulator(mAccumulator);
        super.postEvent(lookupEvent);
    }

    protected void createStates()
    {
        mAnyState = new AnyState(this);
        mIdleState = new IdleState(this);
        mLookupState = new FLT2LookupState(this);
        mCaptchaValidationState = new CaptchaValidationState(this);
        mCaptchaDisplayState = new CaptchaDisplayState(this);
        mAuthenticationState = new AuthenticationState(this);
        mLoggingOutState = new LoggingOutState(this);
        mExitState = new ExitState(this);
    }

    /**
     *
     * @return The exit state
     */
    public AbstractState getFinalState()
    {
        return mExitState;
    }

    /**
     *
     * @return The idle state
     */
    public AbstractState getInitialState()
    {
        return mIdleState;
    }

    /**
     *
     * @return The name of the state machine
     */
    public String getOwnerName()
    {
        return TAG;
    }

    /**
     * Setup the transition table
     */
    protected void initializeTransitionTable()
    {
        addTransition(LookupEvt.class, mIdleState, mLookupState);
        addTransition(LookupFailedEvt.class, mLookupState, mIdleState);
        // A lookup can lead either to a captcha launch or to a lookup failure, and both leave the
        // lookup state.
        addTransition(CaptchaLaunchEvent.class, mLookupState, mCaptchaDisplayState);
        addTransition(CaptchaValidationEvent.class, mCaptchaDisplayState, mCaptchaValidationState);
        // Validation failure is accepted from both captcha states, so a failure before or after
        // validation begins still returns to idle.
        addTransition(CaptchaValidationFailedEvent.class, mCaptchaDisplayState, mIdleState);
        addTransition(CaptchaValidationFailedEvent.class, mCaptchaValidationState, mIdleState);
        addTransition(AuthenticationEvent.class, mCaptchaValidationState, mAuthenticationState);
        addTransition(AuthSuccessEvt.class, mAuthenticationState, mIdleState);
        addTransition(AuthFailureEvt.class, mAuthenticationState, mIdleState);
        // Logoff is registered against the catch-all state, so it can interrupt any step of the
        // login flow.
        addTransition(LogoffEvt.class, mAnyState, mLoggingOutState);
        addTransition(LogoffDoneEvt.class, mLoggingOutState, mIdleState);

        // prime the state timer for the captcha display state
        setStateTimeout(mCaptchaDisplayState, 300);
    }

    public boolean isForeground()
    {
        return mIsForeground;
    }

    public boolean isUserInitiatedConnection()
    {
        return mIsUserInitiatedConnection;
    }

    public boolean isVisibilityListenerRegistered()
    {
        return mIsVisibilityListenerRegistered;
    }

    @Override
    public void login(BaseLoginInfo info)
    {
        // Null or non-GIS login info is ignored without any notification, and no state changes.
        if (info == null || !(info instanceof GisLoginInfo))
            return;
        GisLoginInfo gisLoginInfo = (GisLoginInfo) info;

        // get the auth urls for the Captcha Request and Validate APIs
        mCaptchaRequestApi = gisLoginInfo.getCaptchaRequestApi();

        mCaptchaValidateApi = gisLoginInfo.getCaptchaValidateApi();

        // network name for use when launching a Captcha request
        mNetworkName = gisLoginInfo.getNetworkName();

        // get the login entry points
        ArrayList<AmIOnEntry> urlList = gisLoginInfo.getAmIOnList();
        // An empty or missing entry list ends the login silently.
        if (urlList == null || urlList.size() <= 0)
            return;

        // Only index 0 is used: with two entries, only the first entry's URL becomes the
        // originating server.
        AmIOnEntry amIOn = urlList.get(0);// get the first login entry value by default.
        // A null first entry also ends the login without notifying anyone.
        if (amIOn != null)
        {
            mOriginatingServer = amIOn.getUrl();

            // finally, post the logIn Event.
            postLookupEvent(gisLoginInfo.getConfigResponse());
        }
    }

    @Override
    public void logoff(String host)
    {
        LogoffEvt logoffEvent = new LogoffEvt(host, getTLSProtocols());
        logoffEvent.setAccumulator(mAccumulator);
        super.postEvent(logoffEvent);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        // Each event is tested by runtime type in turn, and the first matching branch wins. Lookup
        // and logoff requests need no extra data and count as handled, and any unlisted type
        // returns false.
        boolean eventHandled = true;

        if (event instanceof LookupEvt)
        {
            // nothing to do
        }

        else if (event instanceof LookupFailedEvt)
            eventHandled = onLookupFailedEvent((LookupFailedEvt) event);

        else if (event instanceof CaptchaLaunchEvent)
            eventHandled = onCaptchaLaunchEvent((CaptchaLaunchEvent) event);

        else if (event instanceof CaptchaValidationEvent)
            eventHandled = onCaptchaValidationEvent((CaptchaValidationEvent) event);

        else if (event instanceof CaptchaValidationFailedEvent)
            eventHandled = onCaptchaValidationFailedEvent((CaptchaValidationFailedEvent) event);

        else if (event instanceof AuthenticationEvent)
            eventHandled = onAuthenticationEvent((AuthenticationEvent) event);

        else if (event instanceof AuthSuccessEvt)
            eventHandled = onAuthSuccessEvent((AuthSuccessEvt) event);

        else if (event instanceof AuthFailureEvt)
            eventHandled = onAuthFailureEvent((AuthFailureEvt) event);

        else if (event instanceof LogoffDoneEvt)
            eventHandled = onLogoffDoneEvt();

        else if (event instanceof LogoffEvt)
        {
            // nothing to do
        }
        else
            eventHandled = false;

        return eventHandled;
    }

    @Override
    /**
     * set the authentication  timeout in seconds
     */
    public void setAuthTimeout(int timeout)
    {
        // Values of 50 or less are ignored and the previous timeout stays: 60 is applied, while 50
        // or 30 leave it unchanged.
        if (timeout > 50)
        {
            setStateTimeout(mAuthenticationState, timeout);
        }
    }

    @Override
    public void setForegroundInfo(boolean isVisibilityListenerRegistered, boolean isForeground,
    		boolean isUserInitiatedConnection)
    {
        	mIsVisibilityListenerRegistered = isVisibilityListenerRegistered;
       	 	mIsForeground = isForeground;
       	 	mIsUserInitiatedConnection = isUserInitiatedConnection;
	}

    @Override
    public void uninitialize()
    {
        // The base teardown runs first, then any captcha notification still shown is dismissed.
        super.uninitialize();

        // dismiss the captcha notification
        CaptchaLauncher.dismissNotification(mContext);
    }
}
