/*
 * Poll-event payload that wraps a CGMessage. It gives the base poll payload the message's results
 * URL and exposes the retry fields that CGCaptchaPollingState reads when polling starts.
 */
package com.sollevel.auth.cg.payload;

import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.util.CGMessage;

public class CGCaptchaPollPayload extends CaptchaPollPayload {
	private final CGMessage mcgMessage;
	
	public CGCaptchaPollPayload(CGMessage cgMessage) {
		// cgMessage must be non-null, because its results URL is read before it is stored.
		super(cgMessage.getPreLoginResultsURL());
		mcgMessage = cgMessage;
	}
	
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
	
	/**
	 * CGCaptchaPollingState.startPolling stores this value as the limit that the gateway's retry
	 * count is compared against.
	 */
	public int getPreLoginRetryLimit() {
		if(mcgMessage == null)
			return 0;
		return mcgMessage.getPreLoginRetryLimit();
	}
	
	public String getPreLoginUrl() {
		if(mcgMessage == null)		
			return null;
		return mcgMessage.getPreLoginUrl();
	}
}
