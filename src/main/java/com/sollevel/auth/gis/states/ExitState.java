package com.sollevel.auth.gis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The final state: reaching it shuts the authenticator's machine down.
 */
public class ExitState extends GISState
{
	public ExitState(StateMachine stateMachine)
	{
		super("ExitState", stateMachine);
	}
}
