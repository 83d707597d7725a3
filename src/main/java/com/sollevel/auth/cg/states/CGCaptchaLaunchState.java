/*
 * On entry, after the base entry logic runs, takes the CGMessage from the launch payload and posts
 * a poll event carrying it. The authenticator's transition table then moves the machine to the
 * polling state.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.cg.payload.CGCaptchaLaunchPayload;
import com.sollevel.auth.gis.states.CaptchaLaunchState;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class CGCaptchaLaunchState extends CaptchaLaunchState {

	public CGCaptchaLaunchState(StateMachine owner) {
		super("CGCaptchaLaunchState: ", owner);
	}

	protected void initiateCaptchaPolling() {
		// This cast assumes the payload is a CGCaptchaLaunchPayload; any other type throws
		// ClassCastException.
		CGCaptchaLaunchPayload launchPayload = (CGCaptchaLaunchPayload) getPayload();
		CGMessage cgMessage = launchPayload.getCGMessage(); 
		StateMachineEvent evt = new CGCaptchaPollEvt(cgMessage);

		// The poll event shares this state's accumulator, so diagnostics keep gathering in one
		// place.
		evt.setAccumulator(mAccumulator);
		super.postEvent(evt);
	}

	public void onEnter() {
		super.onEnter();

		initiateCaptchaPolling();
	}
}
