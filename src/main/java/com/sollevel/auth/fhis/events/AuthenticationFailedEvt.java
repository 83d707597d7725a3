package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the FHIS authentication failed; holds the failure code.
 */
public class AuthenticationFailedEvt extends StateMachineEvent
{
	private final int mErrorCode;

	public AuthenticationFailedEvt(int errorCode)
	{
		super("AuthenticationFailedEvt");
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
