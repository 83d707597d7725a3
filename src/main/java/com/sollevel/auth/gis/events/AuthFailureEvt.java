package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event which holds the authentication's failure code and whether a post-auth AmIOn check
 * should follow.
 */
public class AuthFailureEvt extends StateMachineEvent
{
	private final int mErrorCode;
	private boolean mPerformPostAuthAmIOn = false;

	public AuthFailureEvt(int errorCode)
	{
		super("AuthFailureEvt");
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean isPerformPostAuthAmIOn()
	{
		return mPerformPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn)
	{
		mPerformPostAuthAmIOn = performPostAuthAmIOn;
	}
}
