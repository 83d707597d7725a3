package com.sollevel.auth.gis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The state after the captcha has been completed.
 */
public class CaptchaDoneState extends GISState
{
	public CaptchaDoneState(StateMachine stateMachine)
	{
		super("CaptchaDoneState", stateMachine);
	}
}
