package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * This event starts the authentication; it carries the login details found by the lookup in a
 * LoginPayload.
 */
public class AuthenticateEvt extends StateMachineEvent
{
	public AuthenticateEvt(String originatingServer, String loginURL, String abortURL, String[] protocols, boolean allowedInSecureLogin)
	{
		super("AuthenticateEvt");
		mPayload = new LoginPayload(originatingServer, loginURL, abortURL, protocols, allowedInSecureLogin);
	}
}
