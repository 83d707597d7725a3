package com.sollevel.auth.gis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state after a successful login, until a logoff.
 */
public class DoneAuthenticatingState extends GISState
{
	public DoneAuthenticatingState(StateMachine stateMachine)
	{
		super("DoneAuthenticatingState", stateMachine);
	}
}
