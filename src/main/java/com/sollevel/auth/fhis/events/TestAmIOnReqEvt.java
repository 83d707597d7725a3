package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.TestAmIOnReqPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Asks for an AmIOn test; carries the error code of the step before it.
 */
public class TestAmIOnReqEvt extends StateMachineEvent
{
	public TestAmIOnReqEvt(int errorCode)
	{
		super("TestAmIOnReqEvt");
		mPayload = new TestAmIOnReqPayload(errorCode);
	}
}
