package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.payload.CGCaptchaPollPayload;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts polling the gateway's pre-login results URL for the captcha's outcome.
 */
public class CGCaptchaPollEvt extends StateMachineEvent {

	public CGCaptchaPollEvt(CGMessage cgMessage) {
		super("CGCaptchaPollEvt");
		mPayload = new CGCaptchaPollPayload(cgMessage);
	}
}
