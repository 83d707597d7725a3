/*
 * Wraps a gateway message in a CGCaptchaLaunchPayload on a state-machine event, and reads the
 * captcha URL back out of that payload for the state that handles it.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.payload.CGCaptchaLaunchPayload;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Launches the captcha page named by the gateway's pre-login message.
 */
public class CGCaptchaLaunchEvt extends StateMachineEvent {

	public CGCaptchaLaunchEvt(CGMessage cgMessage) {
		super("CGCaptchaLaunchEvt");
		mPayload = new CGCaptchaLaunchPayload(cgMessage);
	}

	public String getCaptchaURL() {
		// The cast holds only while mPayload is still the CGCaptchaLaunchPayload the constructor
		// stored.
		return ((CGCaptchaLaunchPayload) mPayload).getCaptchaURL();
	}
}
