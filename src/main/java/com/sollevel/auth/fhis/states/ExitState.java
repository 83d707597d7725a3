package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The final state: reaching it shuts the authenticator's machine down.
 */
public class ExitState extends FHISState
{
	public ExitState(StateMachine sm)
	{
		super("ExitState", sm);
	}
}
