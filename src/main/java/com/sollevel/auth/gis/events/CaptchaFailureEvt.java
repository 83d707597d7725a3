package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the captcha could not be completed; holds the failure code.
 */
public class CaptchaFailureEvt extends StateMachineEvent
{
	private final int mErrorCode;

	public CaptchaFailureEvt(int errorCode)
	{
		super("CaptchaFailureEvt");
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
