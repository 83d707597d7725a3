package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state the FHIS login ends in, whatever its result.
 */
public class DoneState extends FHISState
{
	public DoneState(StateMachine sm)
	{
		super("DoneState", sm);
	}
}
