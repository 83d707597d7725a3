package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GCCaptchaLaunchPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Launches the captcha page named by the GIS message's redirection URL.
 */
public class GCCaptchaLaunchEvt extends StateMachineEvent {

	public GCCaptchaLaunchEvt(GISMessage gisMessage) {
		super("GCCaptchaLaunchEvt");
		mPayload = new GCCaptchaLaunchPayload(gisMessage);
	}

	public String getCaptchaURL() {
		return ((GCCaptchaLaunchPayload) mPayload).getCaptchaURL();
	}
}
