package com.sollevel.auth.gis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state in which the authenticator waits for a login or a logoff.
 */
public class IdleState extends GISState
{
	public IdleState(StateMachine stateMachine)
	{
		super("IdleState", stateMachine);
	}
}
