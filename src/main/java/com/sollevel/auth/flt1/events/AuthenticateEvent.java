package com.sollevel.auth.flt1.events;

import com.sollevel.auth.flt1.payload.LoginPayload;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts the FLT1 authentication; carries the APIs to call in a LoginPayload.
 */
public class AuthenticateEvent extends StateMachineEvent
{
	public AuthenticateEvent(AuthService.Api activateDeviceApi, AuthService.Api activationStateApi, String[] protocols)
	{
		super("AuthenticateEvent");
		mPayload = new LoginPayload(activateDeviceApi, activationStateApi, protocols);
	}
}
