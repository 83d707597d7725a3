package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the FLT1 authentication succeeded; holds the success code.
 */
public class AuthSuccessEvt extends StateMachineEvent
{
	private final int mConnectCode;

	public AuthSuccessEvt(int connectCode)
	{
		super("AuthSuccessEvt");
		mConnectCode = connectCode;
	}

	public int getConnectCode()
	{
		return mConnectCode;
	}
}
