package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state after a successful login.
 */
public class DoneAuthenticatingState extends Flt1State
{
	public DoneAuthenticatingState(StateMachine owner)
	{
		super("DoneAuthenticatingState", owner);
	}
}
