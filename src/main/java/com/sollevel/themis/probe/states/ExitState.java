package com.sollevel.themis.probe.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The final state: reaching it shuts the probe's machine down.
 */
public class ExitState extends AbstractState
{
	public ExitState(StateMachine owner)
	{
		super("ExitState: ", owner);
	}
}
