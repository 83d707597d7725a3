package com.sollevel.auth.gc.states;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.states.AuthenticateState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil;

/**
 * State which performs GIS authentication and launches a captcha
 * when the response asks for one
 */
public class GCAuthenticateState extends AuthenticateState {

	/**
	 * Create an instance of the authentication state
	 * 
	 * @param sm
	 */
	public GCAuthenticateState(StateMachine sm) {
		super("GCAuthenticateState", sm);
	}

	/**
	 * Login state entry point
	 */
	@Override
	public void onEnter() {

		// clear the browser's cookie before redirect to captive portal login
		// page
		setupCookie();

		/* Now call the base method to start authentication */
		super.onEnter();
	}

	/**
	 * Inspect the parsed tags from the final authentication HTTP response
	 * response body
	 * 
	 * @param gisMessage
	 */
	@Override
	protected void processGISInfo(GISMessage gisMessage) {
		// gisMessage must not be null, since toString is called on it immediately.
		Log.logDiagInfoEx(TAG, "processGISInfo started with GIS Message: " + gisMessage.toString());
	
		int msgType = gisMessage.getMessageType();
		int resCode = gisMessage.getResponseCode();

		// Check here whether the response contains a captcha url
		if (msgType == 120 && resCode == 201) {
			// Message type 120 with response code 201 asks for a captcha. The delay it carries is
			// applied before the launch.
			handleDelay(gisMessage.getDelay());

			addLeafAccumulator(new OMLeafAccumulator("GISMessage", gisMessage.toString()));
            addLeafAccumulator(new OMLeafAccumulator("CaptchaURL", gisMessage.getRedirectionURL()));
			
			// Check for a redirect
			if (!StringUtil.isNullOrEmpty(gisMessage.getRedirectionURL())) {
				GCCaptchaLaunchEvt captchaEvent = new GCCaptchaLaunchEvt(gisMessage);
				captchaEvent.setAccumulator(mAccumulator);

				postEvent(captchaEvent);

				// Returning skips the base processing, so the captcha launch event alone drives
				// the next step.
				return;
			}
			else {
				// With no redirection URL, failure is reported and control still falls through to
				// the base processing below.
				notifyAuthFailure(17309, false);
			}
		}

		super.processGISInfo(gisMessage);
	}

	/**
	 * Remove old cookies and create new cookies before redirect to captive
	 * portal login page
	 */
	@SuppressWarnings("deprecation")
	protected void setupCookie() {
		// Assumes a LoginPayload. onEnter calls this before the base entry, so authentication
		// starts after the cookies are cleared.
		String loginURL = ((LoginPayload) getPayload()).getLoginURL();

		// keep the platform cookie database synchronized with Webkit
		CookieSyncManager.createInstance(mAppContext).sync();

		// create a CookieManager instance and clear old Cookies by removing
		// all visited URL's Cookies
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are accepted before clearing, so the portal can set new ones during login.
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();

		// now set a new cookie for the captive portal login URL
		cookieManager.setCookie(loginURL, cookieManager.getCookie(loginURL));
	}
}
