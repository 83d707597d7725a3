package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Moves the authenticator to its exit state.
 */
public class ExitEvt extends StateMachineEvent
{
	public ExitEvt()
	{
		super("ExitEvt");
	}
}
