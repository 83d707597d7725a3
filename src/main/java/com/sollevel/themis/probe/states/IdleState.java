package com.sollevel.themis.probe.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The state in which the probe waits for the probed network's link to come up.
 */
public class IdleState extends AbstractState
{
	public IdleState(StateMachine owner)
	{
		super("IdleState: ", owner);
	}
}
