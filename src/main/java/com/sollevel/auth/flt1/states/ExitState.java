package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The final state: reaching it shuts the authenticator's machine down.
 */
public class ExitState extends Flt1State
{
	public ExitState(StateMachine owner)
	{
		super("ExitState", owner);
	}
}
