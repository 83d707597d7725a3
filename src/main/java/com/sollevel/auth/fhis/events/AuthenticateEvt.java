package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.data.BaseFHISData;
import com.sollevel.auth.fhis.payload.AuthenticatePayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts the FHIS authentication with the action matched by the lookup.
 */
public class AuthenticateEvt extends StateMachineEvent
{
	public AuthenticateEvt(String actionId, BaseFHISData fhisData)
	{
		super("AuthenticateEvt");
		mPayload = new AuthenticatePayload(actionId, fhisData);
	}
}
