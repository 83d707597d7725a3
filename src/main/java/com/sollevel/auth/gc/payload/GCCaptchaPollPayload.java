package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.util.GISMessage;

/**
 * Captcha poll payload: polls the message's login results URL.
 */
public class GCCaptchaPollPayload extends CaptchaPollPayload {

	private final GISMessage mgisMessage;

	/**
	 * gisMessage is dereferenced here, so it must not be null.
	 */
	public GCCaptchaPollPayload(GISMessage gisMessage) {
		super(gisMessage.getLoginResultsURL());
		mgisMessage = gisMessage;
	}

	public GISMessage getGisInfo() {
		return mgisMessage;
	}
}
