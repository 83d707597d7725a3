package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted with the outcome of the AmIOn test.
 */
public class TestAmIOnResultEvt extends StateMachineEvent
{
	private final int mCode;

	public TestAmIOnResultEvt(int code)
	{
		super("TestAmIOnResultEvt");
		mCode = code;
	}

	public int getCode()
	{
		return mCode;
	}
}
