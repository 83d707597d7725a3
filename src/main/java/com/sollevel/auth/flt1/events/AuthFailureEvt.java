package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the FLT1 authentication failed; holds the failure code.
 */
public class AuthFailureEvt extends StateMachineEvent
{
	private final int mErrorCode;

	public AuthFailureEvt(int errorCode)
	{
		super("AuthFailureEvt");
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
