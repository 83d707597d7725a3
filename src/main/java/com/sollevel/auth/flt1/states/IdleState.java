package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state in which the authenticator waits for a login.
 */
public class IdleState extends Flt1State
{
	public IdleState(StateMachine owner)
	{
		super("IdleState", owner);
	}
}
