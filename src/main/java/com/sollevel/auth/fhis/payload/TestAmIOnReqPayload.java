package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * Holds the error code of the step before the AmIOn test; -1 means there was none.
 */
public class TestAmIOnReqPayload extends OMPayload
{
	private final int mErrorCode;

	public TestAmIOnReqPayload(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public int getmErrorCode()
	{
		return mErrorCode;
	}
}
