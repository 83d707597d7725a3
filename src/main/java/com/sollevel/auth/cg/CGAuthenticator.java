/*
 * Adds a captcha step to the GIS authenticator state machine. CGLookupState parses the gateway
 * reply and posts a launch event. The launch state then posts a poll event, and the polling state
 * ends with a success or failure event; both of these return to idle. Each event is turned into
 * connection-manager notifications here. A success starts a new login, up to three times over this
 * authenticator's life.
 */
package com.sollevel.auth.cg;

import android.content.Context;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.ICaptchaAuthenticator;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.cg.states.CGCaptchaLaunchState;
import com.sollevel.auth.cg.states.CGCaptchaPollingState;
import com.sollevel.auth.cg.states.CGLookupState;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.states.CaptchaDoneState;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;

public class CGAuthenticator extends GISAuthenticator implements ICaptchaAuthenticator {

	private static final String		TAG			= "CGAuthenticator";

	protected CGCaptchaLaunchState	mCaptchaLaunchState;
	protected CGCaptchaPollingState mCaptchaPollState;
	protected CaptchaDoneState		mCaptchaDoneState;
	/**
	 * Upper bound for mFailedGatewayRetryCount, which grows by one on each captcha success; the
	 * constructor sets it to zero.
	 */
	private final int				MAX_FAILED_GATEWAY_RETRY_COUNT = 3;
	private int						mFailedGatewayRetryCount;

	public CGAuthenticator(Context context) {
		super(context, TAG, TAG);
		mFailedGatewayRetryCount = 0;
	}

	/**
	 * The transitions added in initializeTransitionTable refer to these fields, so they must exist
	 * first. mLookupState is replaced with the CG version after the base creates its own states.
	 */
	protected void createStates() {
		super.createStates();

		mLookupState = new CGLookupState(this);
		mCaptchaLaunchState = new CGCaptchaLaunchState(this);
		mCaptchaPollState = new CGCaptchaPollingState(this);
		mCaptchaDoneState = new CaptchaDoneState(this);
	}

	public String getOwnerName() {
		return TAG;
	}

	protected void initializeTransitionTable() {
		super.initializeTransitionTable();

		// This forms the chain lookup, then launch, then polling, with both outcomes of polling
		// leading back to idle.
		addTransition(CGCaptchaLaunchEvt.class, mLookupState, mCaptchaLaunchState);
		addTransition(CGCaptchaPollEvt.class, mCaptchaLaunchState, mCaptchaPollState);
		addTransition(CaptchaFailureEvt.class, mCaptchaPollState, mIdleState);
		addTransition(CaptchaSuccessEvt.class, mCaptchaPollState, mIdleState);

		// 60 * 5 gives 300. When that timeout expires, CGCaptchaPollingState.onTimeout reports
		// code 20002, which onCaptchaFailure maps to Timeout.
		setStateTimeout(mCaptchaPollState, 60 * 5);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// State methods
	/////////////////////////////////////////////////////////////////////////////////////

	protected boolean onCaptchaFailure(CaptchaFailureEvt evt) {
		// CloseCaptcha is the fallback for any other code. For example, 17302 from the polling
		// state gives CloseCaptcha, and the second notification then still carries the raw code.
		CaptchaState captchaState = CaptchaState.CloseCaptcha;

		// GIS_CAPTCHA_FAILED_MAX_RETRIES is the code the polling state sends when the gateway
		// retry count reaches the payload's retry limit.
		if(evt.getErrorCode() == GisAuthNotification.GIS_CAPTCHA_FAILED_MAX_RETRIES) {
			captchaState = CaptchaState.GatewayReject;
		} else if(evt.getErrorCode() == 20002) {
			captchaState = CaptchaState.Timeout;
		}

		// The captcha-state notification goes out before the authentication error-code
		// notification.
		notifyConnectionManager(new CaptchaNotification(captchaState));
		notifyConnectionManager(new GisAuthNotification(evt.getErrorCode()));
		return true;
	}

	protected boolean onCaptchaLaunch(CGCaptchaLaunchEvt evt) {
		Log.logDiagInfoEx(TAG, String.format("Captcha landing page: %s", evt.getCaptchaURL()));

		CaptchaNotification notification = new CaptchaNotification(CaptchaState.DisplayCaptcha);
		// The URL comes from the CGMessage's pre-login URL, and CGLookupState only posts this
		// event when that URL is non-empty.
		notification.setCaptchaUrl(evt.getCaptchaURL());
		notifyConnectionManager(notification);

		return true;
	}

	protected boolean onCaptchaPoll(CGCaptchaPollEvt evt) {
		Log.logDiagInfoEx(TAG, "Starting Captcha poll");
		return true;
	}

	protected boolean onCaptchaSuccess(CaptchaSuccessEvt evt) {
		Log.logDiagInfoEx(TAG, "Captcha page validation success");
		notifyConnectionManager(new CaptchaNotification(CaptchaState.CaptchaSuccess));

		// Trace: successes one to three give counts 1 to 3, each of which is within the limit and
		// calls login(null). The fourth success gives count 4, so code 20001 is reported instead.
		++mFailedGatewayRetryCount;
		if(mFailedGatewayRetryCount <= MAX_FAILED_GATEWAY_RETRY_COUNT) {
			super.login(null);
		} else {
			Log.logDiagInfoEx(TAG, "Exceeded captcha redirects");
			notifyConnectionManager(new GisAuthNotification(20001));
		}

		return true;
	}

	@Override
	protected boolean onEvent(StateMachineEvent event) {
		boolean retVal = false;
		Class<? extends StateMachineEvent> clz = event.getClass();

		// The match is on the exact class, so a subclass of these events skips these handlers and
		// goes to super.onEvent.
		if(clz.equals(CGCaptchaLaunchEvt.class))
			retVal = onCaptchaLaunch((CGCaptchaLaunchEvt) event);
		else if(clz.equals(CGCaptchaPollEvt.class))
			retVal = onCaptchaPoll((CGCaptchaPollEvt) event);
		else if(clz.equals(CaptchaSuccessEvt.class))
			retVal = onCaptchaSuccess((CaptchaSuccessEvt) event);
		else if(clz.equals(CaptchaFailureEvt.class))
			retVal = onCaptchaFailure((CaptchaFailureEvt) event);
		else
			retVal = super.onEvent(event);

		return retVal;
	}

	public void resetCaptchaPollCounter() {
		// This locks the authenticator instance, so it is serialized with any other code that
		// synchronizes on it.
		synchronized(this) {
			mCaptchaPollState.resetCaptchaPollCounter();
			Log.i(TAG, "CG captcha poll counter reset");
		}
	}
}
