package com.sollevel.auth.fhis.payload;

import com.sollevel.auth.fhis.data.BaseFHISData;
import com.sollevel.statemachine.OMPayload;

/**
 * Holds the id of the FHIS action to run and the FHIS data it is found in.
 */
public class AuthenticatePayload extends OMPayload
{
	private final String mActionId;
	private final BaseFHISData mFhisData;

	public AuthenticatePayload(String actionId, BaseFHISData fhisData)
	{
		mActionId = actionId;
		mFhisData = fhisData;
	}

	public String getActionId()
	{
		return mActionId;
	}

	public BaseFHISData getFhisData()
	{
		return mFhisData;
	}
}
