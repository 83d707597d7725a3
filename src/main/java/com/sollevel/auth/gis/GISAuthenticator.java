/*
 * Drives GIS login and logout as an event-driven state machine: login() and logoff() post a
 * LookupEvt or LogoffEvt to the base StateMachine, and the transition table moves through idle,
 * lookup, authenticate, done, logging-out and exit states. onEvent() dispatches each handled event
 * by its exact class to a private handler. These handlers fill the authentication payload with
 * stored credentials and settings, or turn results into GisAuthNotification broadcasts through
 * EventCenter. Credentials, TLS protocols, flags and accumulators sit in fields filled by the
 * setters and are read when events are built or handled. initialize() starts the machine and
 * uninitialize() shuts it down.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.states.AuthenticateState;
import com.sollevel.auth.gis.states.DoneAuthenticatingState;
import com.sollevel.auth.gis.states.ExitState;
import com.sollevel.auth.gis.states.IdleState;
import com.sollevel.auth.gis.states.LoggingOutState;
import com.sollevel.auth.gis.states.LookupState;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.sqm.ISQMDiagnosticsHelper;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.StringUtil;

/**
 * Provides GIS authentication services
 * Responsible for maintaining the various states related to authentication and logout
 * for the GIS connection type
 **/
public class GISAuthenticator extends StateMachine implements IGisAuthenticator
{
	private static final String TAG = "GISAuthenticator";

	/**
	 * Used only as the source state of the ExitEvt and LogoffEvt transitions, which the table's
	 * comments describe as reachable from whichever state is current.
	 */
	protected AnyState mAnyState;

	// States
	protected IdleState mIdleState;
	protected LookupState mLookupState;
	protected AuthenticateState mAuthenticateState;
	protected DoneAuthenticatingState mDoneAuthenticatingState;
	protected LoggingOutState mLoggingOutState;
	protected ExitState mExitState;
	
	/**
	 * The user name, password and dynamic-password flag are copied into each LoginPayload, and the
	 * user name and password also go into failure notifications.
	 */
	protected String mUserName;
	protected String mPassword;
	protected String mSessionId;
	protected boolean mHasDynamicPwd;
	protected String mLoginUrl;
	/**
	 * Set from each AuthSuccessEvt and returned by getLogOffURL(); it stays null until a success
	 * has been handled.
	 */
	protected String mLogOffURL;
	private boolean mAllowedInSecureLogin;
	private boolean mAuthRetryEnabled;
	
	/**
	 * Attached to every LookupEvt and LogoffEvt, and onAuthenticate() adds a URL trace to it
	 * without a null check, so it must be set before authentication is handled.
	 */
	protected OMAccumulator mAccumulator; // accumulator for metrics collection	
	private OMAccumulator mLoginInfoAccumulator;

	private String[] mTLSProtocols;

	protected ISQMDiagnosticsHelper mSQMDiagHelper = null;

	public GISAuthenticator(Context context) {
        this(context, "GISAuthenticator", "GISAuthenticator");
    }
	
	protected GISAuthenticator(Context context, String name, String threadName) {
    	 super(context, name, threadName);	 
	}
	
	
	/**
	 * Returns false for a payload that is not a LoginPayload, and onEvent() passes that result
	 * back to the state machine unchanged.
	 */
	private boolean onAuthenticate(AuthenticateEvt event) {
		if (event.getPayload() instanceof LoginPayload) {
			LoginPayload data = (LoginPayload)event.getPayload();
			// A null login URL becomes an empty string, and surrounding spaces are trimmed before
			// it is stored and traced.
			mLoginUrl = StringUtil.null2Empty(data.getLoginURL()).trim();
			
			final String LOGIN_URL_TRACE_ACCUMULATOR = "AuthLoginURLTrace";
			// A new trace accumulator is created on each call, so each authentication attempt adds
			// its own entry under mAccumulator.
			OMAccumulator loginURLAccumulator = new OMAccumulator(LOGIN_URL_TRACE_ACCUMULATOR);
			OMLeafAccumulator leafAccumulator = new OMLeafAccumulator("URL", mLoginUrl);
			loginURLAccumulator.addLeafAccumulator(leafAccumulator);
			mAccumulator.addAccumulator(loginURLAccumulator);
			
			// Credentials and the retry flag are read from the fields when the event is handled,
			// not when login() was called, so setter calls made in between are picked up.
			data.setUserCreds(mUserName, mPassword, mHasDynamicPwd);
			data.setAuthRetry(mAuthRetryEnabled);
		} else {
			Log.e(TAG, "invalid payload object received");
			return false;
		}
		
		return true;
	}

	/**
	 * The performPostAuthAmIOn flag and the stored user name and password ride along with the
	 * error code for the listener.
	 */
	private boolean onAuthenticationFailure(AuthFailureEvt event) {
		GisAuthNotification notification = new GisAuthNotification(event.getErrorCode());
		notification.setPerformPostAuthAmIOn(event.isPerformPostAuthAmIOn());
		notification.setCreds(mUserName, mPassword);
		this.notifyConnectionManager(notification);
		return true;
	}

	private boolean onAuthenticationSuccess(AuthSuccessEvt event) {
		// Saving the logoff URL here is what lets a caller later pass getLogOffURL() into
		// logoff().
		mLogOffURL = event.getLogoffURL();
		GisAuthNotification notification = new GisAuthNotification(event.getResponseCode());
		notification.setRedirectionUrl(event.getRedirectionURL());
		this.notifyConnectionManager(notification);
		return true;
	}

	private boolean onLogoff(LogoffEvt logOff) {
		return true;
	}

	private boolean onLogoffDone() {
		Log.logDiagInfoEx(TAG, "LogOff Success");
		Log.logDiagInfoEx(TAG, "***************************** LOGOFF END *****************************\n");
		
		// The notification carries GIS_LOGOFF_SUCCESS (150) as its code.
		GisAuthNotification gis = new GisAuthNotification(GisAuthNotification.GIS_LOGOFF_SUCCESS);
		notifyConnectionManager(gis);
		return true;
	}

	private boolean onLookup() {
		// DESIGN: Nothing really to be done here...
		return true;
	}

	private boolean onLookupFailed(LookupFailedEvt event) {
		// Unlike an authentication failure, a lookup failure notification carries only the error
		// code and no credentials.
		GisAuthNotification notification = new GisAuthNotification(event.getErrorCode());
		this.notifyConnectionManager(notification);
		return true;
	}
	
	@Override
	public boolean abort() {
		// Logs and reports true without posting any event, so the current state is left unchanged.
		Log.logDiagInfoEx(TAG, "GISAuthenticator::abort : Sucess ");
		return true;
	}

	@Override
	protected void createStates() {
		// Each state receives this authenticator as its owner; initializeTransitionTable() reads
		// these fields, so it relies on this method having run first.
		mIdleState = new IdleState(this);
		mLookupState = new LookupState(this);
		mAuthenticateState = new AuthenticateState(this);
		mDoneAuthenticatingState = new DoneAuthenticatingState(this);
		mLoggingOutState = new LoggingOutState(this);
		mExitState = new ExitState(this);
		mAnyState = new AnyState(this);
	}

	@Override
	public AbstractState getFinalState() {
		return mExitState;
	}

	@Override
	public AbstractState getInitialState() {
		return mIdleState;
	}

	@Override
	public String getLogOffURL() {
		return mLogOffURL;
	}
	
	public OMAccumulator getLoginInfoAccumulator() {
		return mLoginInfoAccumulator;
	}

	@Override
	public String getLoginUrl() {
		return mLoginUrl;
	}

	@Override
	public String getOwnerName() {
		return "GISAuthenticator";
	}
	
	public String[] getTLSProtocols() {
		return mTLSProtocols;
	}

	@Override
	public void initialize() {
		super.start();
	}

	@Override
	protected void initializeTransitionTable() {
		// The normal path is Idle, then Lookup, then Authenticate, then DoneAuthenticating, then
		// LoggingOut and back to Idle, while lookup or authentication failures return to Idle.
		addTransition(LookupEvt.class, mIdleState, mLookupState);
		addTransition(LookupFailedEvt.class, mLookupState, mIdleState);
		addTransition(AuthenticateEvt.class, mLookupState, mAuthenticateState);
		// A lookup may already report success, skipping authentication
		addTransition(AuthSuccessEvt.class, mLookupState, mDoneAuthenticatingState);
		addTransition(AuthSuccessEvt.class, mAuthenticateState, mDoneAuthenticatingState);
		addTransition(AuthFailureEvt.class, mAuthenticateState, mIdleState);
		addTransition(LogoffEvt.class, mDoneAuthenticatingState, mLoggingOutState);
		addTransition(LogoffDoneEvt.class,  mLoggingOutState, mIdleState);
		
		// Specific error event may move us to stop 
		addTransition(ExitEvt.class, mAnyState, mExitState);	

		// Trying to logoff while we are in some intermediary state
		addTransition(LogoffEvt.class, mAnyState, mLoggingOutState);	
		
		// Sets the default timeout of 50 for the authenticate state; setAuthTimeout() can only
		// raise it above that value.
		this.setStateTimeout(mAuthenticateState, 50);
	}

	public boolean isAllowedInSecureLogin() {
		return this.mAllowedInSecureLogin;
	}

	@Override
	public void login(BaseLoginInfo loginInfo) {
		Log.logDiagInfoEx(TAG, "******** LOGIN ********");
		
		StateMachineEvent event = null;
		// A GisLoginInfo supplies its own response and config response; any other or null argument
		// falls back to the configured AmIOn list.
		if (loginInfo != null && loginInfo instanceof GisLoginInfo ) {
			GisLoginInfo data = (GisLoginInfo)loginInfo;
			event = new LookupEvt(data.getResponse(), data.getConfigResponse(), mTLSProtocols, mAllowedInSecureLogin);
		} else {
			// Fall back to the first configured AmIOn entry
			AmIOnEntry amionEntry = Config.getInstance(mContext).getAmIOnList().get(0);
			event = new LookupEvt(amionEntry.getUrl(), amionEntry.getResponse(), mTLSProtocols, mAllowedInSecureLogin);
		}
		// Every lookup carries the shared accumulator, so later states can record metrics under
		// it.
		event.setAccumulator(mAccumulator);
		super.postEvent(event);
	}

	@Override
	public void logoff(String logoff) {
		Log.logDiagInfoEx(TAG, "******** LOGOUT ********");
		// A null or empty URL is only logged as a warning, and a LogoffEvt is still posted
		// carrying that value.
		if ((logoff != null) && (logoff.length() > 0)) {
			Log.logDiagInfoEx(TAG, "logOut LogOut URL: " + logoff);
		} else {
			// DESIGN: In either case, We will definitely initiate logout...
			Log.logDiagInfoEx(TAG, "WARNING: logoff URL not available");
		}

		StateMachineEvent event = new LogoffEvt(logoff, mTLSProtocols);
		event.setAccumulator(mAccumulator);		
	    super.postEvent(event);
	}
	
	@Override
	public void notifyConnectionManager(AuthNotification notification) {
	    // Wraps the notification in an OMAuthenticatorEvent and broadcasts it through the
	    // EventCenter singleton.
	    OMAuthenticatorEvent event = new OMAuthenticatorEvent(notification);
	    EventCenter.getInstance().broadcast(event);
	}

	@Override
	protected boolean onEvent(StateMachineEvent event) {
		// Matching uses equals() on the runtime class, so a subclass of one of these events would
		// not match and would fall through to false.
		Class<? extends StateMachineEvent> eventClass = event.getClass();

		if (eventClass.equals(LookupEvt.class)) {
			return onLookup();
		} else if (eventClass.equals(LookupFailedEvt.class)) {
			return onLookupFailed((LookupFailedEvt) event);
		} else if (eventClass.equals(AuthenticateEvt.class)) {
			return onAuthenticate((AuthenticateEvt) event);
		} else if (eventClass.equals(AuthSuccessEvt.class)) {
			return onAuthenticationSuccess((AuthSuccessEvt) event);
		} else if (eventClass.equals(AuthFailureEvt.class)) {
			return onAuthenticationFailure((AuthFailureEvt) event);
		} else if (eventClass.equals(LogoffEvt.class)) {
			return onLogoff((LogoffEvt) event);
		} else if (eventClass.equals(LogoffDoneEvt.class)) {
			return onLogoffDone();
		}
		
		// Events without a handler here, such as ExitEvt, return false.
		return false;
	}

	@Override
	public void setAccumulator(OMAccumulator accumulator) {
		mAccumulator = accumulator;
	}
	
	@Override
	public void setAllowedInSecureLogin(boolean allowed) {
		mAllowedInSecureLogin = allowed;
	}
	
	@Override
	public void setAuthRetryEnabled(boolean enabled) {
		mAuthRetryEnabled = enabled;
	}
	
	/*
	 * The default timeout for the mAuthenticateState is set in initializeTransitionTable().
	 * Only a timeout longer than that default replaces it.
	 */
	@Override
	public void setAuthTimeout(int aTimeout) {
		// For example, 30 keeps the timeout at 50 and 120 replaces it; after that, 80 would still
		// apply, because the check is against 50 and not against the current timeout.
		if (aTimeout > 50) {
			this.setStateTimeout(mAuthenticateState, aTimeout);
		}
	}
	
	@Override
	public void setConnectionFlowAccumulator(OMAccumulator accumulator) {
		// Only stored here and handed back by getLoginInfoAccumulator(); no event in this class
		// reads it.
		mLoginInfoAccumulator = accumulator;
	}

    @Override
    public void setSessionId(String aSessionId) {
		mSessionId = aSessionId;
    }	
	
	@Override
	public void setTLSProtocols(String[] protocols) {
		// The array reference is kept and passed as is into each LookupEvt and LogoffEvt built
		// afterwards.
		mTLSProtocols = protocols;
	}
	
	@Override
	public void setUserCreds(String userName, String password, boolean hasDynamicPwd) {
		mUserName = userName;
		mPassword = password;
		mHasDynamicPwd = hasDynamicPwd;
	}

	@Override
	public void uninitialize() {
		super.shutdown();
	}
}
