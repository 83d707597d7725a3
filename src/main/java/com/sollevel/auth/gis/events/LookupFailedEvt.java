package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the lookup failed; holds the failure code.
 */
public class LookupFailedEvt extends StateMachineEvent
{
	private final int mErrorCode;

	public LookupFailedEvt(int errorCode)
	{
		super("LookupFailedEvt");
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
