package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state in which the authenticator waits for a login.
 */
public class IdleState extends FHISState
{
	public IdleState(StateMachine sm)
	{
		super("IdleState", sm);
	}
}
