/*
 * Builds a captcha launch payload from a GIS message. It passes the message's redirection URL to
 * the base payload as the page to open, and keeps the message so later states can read it.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.payload.CaptchaLaunchPayload;
import com.sollevel.auth.gis.util.GISMessage;

/**
 * Captcha launch payload.
 */
public class GCCaptchaLaunchPayload extends CaptchaLaunchPayload {

	final GISMessage mgisMessage;

	/**
	 * gisMessage must be non-null, because its redirection URL is read before the field is
	 * assigned.
	 */
	public GCCaptchaLaunchPayload(GISMessage gisMessage) {
		// launch captcha page with the redirection URL
		super(gisMessage.getRedirectionURL());

		this.mgisMessage = gisMessage;
	}

	public GISMessage getGisInfo() {
		return mgisMessage;
	}

	public String getLoginResultsURL() {
		if (mgisMessage == null) {
			return null;
		}

		return mgisMessage.getLoginResultsURL();
	}
}
