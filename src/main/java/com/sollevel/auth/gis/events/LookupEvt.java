package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LookupPayload;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * This event represents the lookup start event
 * This event contains lookup payload.
 */
public class LookupEvt extends StateMachineEvent
{
	/**
	 *   Creates an instance of LookupEvt with the captive portal's responseData,
	 *   the AmIOn response, the TLS protocols and whether it is allowed in secure login.
	 */
	@SuppressWarnings("unchecked")
	public LookupEvt(HttpResponse responseData, String amIOnResp, String[] protocols, boolean allowedInSecureLogin)
	{
		super("LookupEvt");
		// Only the HTTP response is set here, so the payload's start URL stays null.
		mPayload = new LookupPayload(responseData, amIOnResp, protocols, allowedInSecureLogin);
	}

	/**
	 *   Creates an instance of LookupEvt with the start URL to be used to start login,
	 *   the AmIOn response, the TLS protocols and whether it is allowed in secure login.
	 */
	@SuppressWarnings("unchecked")
	public LookupEvt(String startUrl, String amIOnResp, String[] protocols, boolean allowedInSecureLogin)
	{
		super("LookupEvt");
		// Only the start URL is set here, so the payload's HTTP response stays null; consumers
		// must check which of the two is present.
		mPayload = new LookupPayload(startUrl, amIOnResp, protocols, allowedInSecureLogin);
	}
}
