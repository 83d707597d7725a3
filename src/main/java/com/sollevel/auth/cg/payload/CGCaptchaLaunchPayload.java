/*
 * Launch-event payload that wraps a CGMessage. It hands the message's pre-login URL to the base
 * captcha launch payload and exposes the message's results URL and retry fields.
 */
package com.sollevel.auth.cg.payload;

import com.sollevel.auth.gis.payload.CaptchaLaunchPayload;
import com.sollevel.auth.gis.util.CGMessage;

public class CGCaptchaLaunchPayload extends CaptchaLaunchPayload{
	private final CGMessage mcgMessage;
	
	public CGCaptchaLaunchPayload(CGMessage cgMessage) {
		// cgMessage must be non-null, because its URL is read before it is stored.
		super(cgMessage.getPreLoginUrl());
		mcgMessage = cgMessage;
	}
	
	/**
	 * CGCaptchaLaunchState reads this message to build the poll event.
	 */
	public final CGMessage getCGMessage() {
		return mcgMessage;
	}
	
	public String getPreLoginResultsURL() {
		if(mcgMessage == null)
			return null;
		return mcgMessage.getPreLoginResultsURL();
	}
	
	public int getPreLoginRetryCount() {
		if(mcgMessage == null)
			return 0;
		return mcgMessage.getPreLoginRetryCount();
	}
	
	public int getPreLoginRetryLimit() {
		if(mcgMessage == null)
			return 0;
		return mcgMessage.getPreLoginRetryLimit();
	}
}
