package com.sollevel.auth.flt2.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * Holds the error code of a failed FLT2 step.
 */
public class AuthResponsePayload extends OMPayload
{
    private final int mErrorCode;

    public AuthResponsePayload(int errorCode)
    {
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
