package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GCCaptchaPollPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts polling the GIS message's login results URL for the captcha's outcome.
 */
public class GCCaptchaPollEvt extends StateMachineEvent {

	public GCCaptchaPollEvt(GISMessage gisMessage) {
		super("GCCaptchaPollEvt");
		mPayload = new GCCaptchaPollPayload(gisMessage);
	}
}
