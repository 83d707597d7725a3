package com.sollevel.auth.flt1.events;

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
