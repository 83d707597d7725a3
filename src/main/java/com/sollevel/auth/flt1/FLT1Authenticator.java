/*
 * Runs the FLT1 login as an event-driven state machine: a posted AuthenticateEvent moves it from
 * idle into the authenticate state, and a success event moves it on to the done state while a
 * failure event sends it back to idle. An ExitEvt moves it from any state to the exit state. login
 * builds the AuthenticateEvent from the login info, the stored TLS protocols and the accumulator,
 * and onEvent sends each event to its handler. onAuthenticate copies the credentials given to
 * setUserCreds into the event's payload. The success and failure handlers broadcast the result
 * code through EventCenter, so setUserCreds, setTLSProtocols and setAccumulator should be called
 * before login.
 */
package com.sollevel.auth.flt1;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.events.AuthenticateEvent;
import com.sollevel.auth.flt1.events.ExitEvt;
import com.sollevel.auth.flt1.payload.LoginPayload;
import com.sollevel.auth.flt1.states.AuthenticateState;
import com.sollevel.auth.flt1.states.DoneAuthenticatingState;
import com.sollevel.auth.flt1.states.ExitState;
import com.sollevel.auth.flt1.states.IdleState;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/** 
 * State machine for FLT1 authenticator.
 * 
 */
public class FLT1Authenticator extends StateMachine implements IAuthenticator
{
	private static final String TAG = "FLT1Authenticator";

	// minimum timeout of the authenticate state
	private static final int AUTH_TIMEOUT_VALUE = 50;

	/**
	 * May stay null; login attaches it to the event as is, and onAuthenticate checks for null
	 * before adding the URL trace.
	 */
	protected OMAccumulator mAccumulator;
	protected String mUserName;
	protected String mPassword;
	/**
	 * Read when login builds each AuthenticateEvent, so a later setTLSProtocols call only affects
	 * later logins; null until set.
	 */
	private String[] mTLSProtocols;

	// Following states are associated with FLT1Authenticator state machine.
	protected IdleState mIdleState;
	protected AuthenticateState mAuthenticateState;
	protected DoneAuthenticatingState mDoneAuthenticatingState; 	
	protected ExitState mExitState;

	/**
	 * Serves only as the source of the ExitEvt transition, so that exit is reachable from every
	 * state.
	 */
	protected AnyState mAnyState;

	/**
	 * Creates a new FLT1Authenticator object.
	 * 
	 * @param context
	 *            Android context.
	 */
	public FLT1Authenticator(Context context)
	{
		super(context, TAG, TAG);
	}

	protected FLT1Authenticator(Context context, String name, String tag)
	{
		super(context, name, tag);
	}

	/**
	 * Records the activation URL in an "AuthLoginURLTrace" sub-accumulator when both the API and
	 * mAccumulator exist, then fills the payload with the stored credentials. It always returns
	 * true, so the event counts as handled.
	 */
	private boolean onAuthenticate(AuthenticateEvent evt)
	{
		LoginPayload payload = (LoginPayload)evt.getPayload();
		AuthService.Api activateApi = payload.getActivateDeviceApi();
		if (activateApi != null)
		{
			String loginUrl = activateApi.url;
			OMAccumulator urlTrace = new OMAccumulator("AuthLoginURLTrace");
			urlTrace.addLeafAccumulator(new OMLeafAccumulator("URL", loginUrl));
			if (mAccumulator != null)
			{
				mAccumulator.addAccumulator(urlTrace);
			}
		}
		// The payload carries these credentials into AuthenticateState.startAuthentication, so
		// credentials set after this event is handled are not used by the current attempt.
		payload.setUserCreds(mUserName, mPassword);
		return true;
	}

	@Override
	public boolean abort()
	{
		Log.i(TAG, TAG + "::abort : Sucess ");
		return true;
	}

	@Override
	protected void createStates()
	{
		mIdleState = new IdleState(this);
		mAuthenticateState = new AuthenticateState(this);
		mDoneAuthenticatingState = new DoneAuthenticatingState(this);
		mExitState = new ExitState(this);
		mAnyState = new AnyState(this);
	}

	@Override
	public AbstractState getFinalState()
	{
		return mExitState;
	}

	@Override
	public AbstractState getInitialState()
	{
		return mIdleState;
	}

	@Override
	public String getOwnerName()
	{
		return TAG;
	}

	@Override
	public void initialize()
	{
		// The machine must be started before login posts any event.
		super.start();
	}

	@Override
	protected void initializeTransitionTable()
	{
		// AuthenticateEvent is only mapped from idle, so a login posted while already
		// authenticating or done has no transition.
		addTransition(AuthenticateEvent.class, mIdleState, mAuthenticateState);
		addTransition(AuthSuccessEvt.class, mAuthenticateState, mDoneAuthenticatingState);
		// Failure returns to idle, which lets a later login start a new attempt.
		addTransition(AuthFailureEvt.class, mAuthenticateState, mIdleState);
		addTransition(ExitEvt.class, mAnyState, mExitState);
		// Applies the minimum timeout; setAuthTimeout can only raise it.
		setStateTimeout(mAuthenticateState, AUTH_TIMEOUT_VALUE);
	}

	@Override
	public void login(BaseLoginInfo loginInfo)
	{
		Log.i(TAG, "******** LOGIN ********");
		// Any other BaseLoginInfo subtype makes this cast throw ClassCastException.
		FLT1LoginInfo loginInfoObj = (FLT1LoginInfo) loginInfo;
		StateMachineEvent evt =
			new AuthenticateEvent(loginInfoObj.getActivateDeviceApi(),
								  loginInfoObj.getActivationStateApi(),
								  mTLSProtocols);
		evt.setAccumulator(mAccumulator);
		// Only queues the event; the HTTP exchange happens when the authenticate state is entered.
		super.postEvent(evt);
	}

	@Override
	public void logoff(String logoutUrl)
	{
		// Only logs the URL; no logout request is sent.
		if (logoutUrl != null && logoutUrl.length() > 0)
		{
			Log.i(TAG, " logOut URL: ", logoutUrl);
		}
		else
		{
			Log.i(TAG, ": logoff URL not available");
		}
	}

	@Override
	public void notifyConnectionManager(AuthNotification notification)
	{
		OMAuthenticatorEvent authEvent = new OMAuthenticatorEvent(notification);
		EventCenter.getInstance().broadcast(authEvent);
	}

	@Override
	public void setAllowedInSecureLogin(boolean state)
	{
	}

	@Override
	public void setAuthRetryEnabled(boolean state)
	{
	}

	protected boolean onAuthenticationFailure(AuthFailureEvt evt)
	{
		// The failure event's error code becomes the broadcast notification's code.
		notifyConnectionManager(new FLT1AuthNotification(evt.getErrorCode()));
		return true;
	}

	protected boolean onAuthenticationSuccess(AuthSuccessEvt evt)
	{
		notifyConnectionManager(new FLT1AuthNotification(evt.getConnectCode()));
		return true;
	}

	@Override
	protected boolean onEvent(StateMachineEvent evt)
	{
		Class<?> eventClass = evt.getClass();
		// Uses exact class equality, so subclasses of these events fall through and return false.
		if (eventClass.equals(AuthenticateEvent.class))
		{
			return onAuthenticate((AuthenticateEvent)evt);
		}
		else if (eventClass.equals(AuthSuccessEvt.class))
		{
			return onAuthenticationSuccess((AuthSuccessEvt)evt);
		}
		else if (eventClass.equals(AuthFailureEvt.class))
		{
			return onAuthenticationFailure((AuthFailureEvt)evt);
		}
		return false;
	}

	@Override
	public void setAccumulator(OMAccumulator accumulator)
	{
		mAccumulator = accumulator;
	}

	@Override
	public void setAuthTimeout(int time)
	{
		// Values at or below the minimum are ignored: 30 leaves the timeout at 50, while 120 sets
		// it to 120.
		if (time > AUTH_TIMEOUT_VALUE)
		{
			super.setStateTimeout(mAuthenticateState, time);
		}
	}

	@Override
	public void setConnectionFlowAccumulator(OMAccumulator connectionFlowAccumulator)
	{
	}

	@Override
	public void setSessionId(String sessionId)
	{
	}

	@Override
	public void setTLSProtocols(String[] protocols)
	{
		mTLSProtocols = protocols;
	}

	@Override
	public void setUserCreds(String userName, String password, boolean defaultCred)
	{
		// defaultCred is not stored and has no effect here.
		mUserName = userName;
		mPassword = password;
	}

	@Override
	public void uninitialize()
	{
		// Stops the machine that initialize started.
		super.shutdown();
	}
}
