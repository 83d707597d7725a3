/*
 * Serializable holder for an action's response rule: a type, a regex and the success and failure
 * values taken from the response JSON. FHISDBHelper creates one only when at least one of success
 * and failure is non-empty, and attaches it to an FhisAction.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;

/**
 * Encapsulation of a Response object in the Fhis database
 */

public final class FhisActionResponse implements Serializable
{
    private static final long serialVersionUID = -4975200419425105724L;
    private String mResponseType;
    private String mResponseRegex;
    /**
     * Taken from the response's "success" key; the parser turns a missing key into "".
     */
    private String mResponseSuccessActionId;
    /**
     * Taken from the "failure" key, which is likewise "" when missing; it may be empty while the
     * success value is set, or the reverse.
     */
    private String mResponseFailureActionId;

    public FhisActionResponse(String responseType, String responseRegex, String responseSuccessActionId, String responseFailureActionId)
    {
        mResponseType = responseType;
        mResponseRegex = responseRegex;
        mResponseSuccessActionId = responseSuccessActionId;
        mResponseFailureActionId = responseFailureActionId;
    }

    public String getmResponseFailureActionId()
    {
        return mResponseFailureActionId;
    }

    public String getmResponseRegex()
    {
        return mResponseRegex;
    }

    public String getmResponseSuccessActionId()
    {
        return mResponseSuccessActionId;
    }

    public String getmResponseType()
    {
        return mResponseType;
    }

    public void setmResponseFailureActionId(String responseFailureActionId)
    {
        mResponseFailureActionId = responseFailureActionId;
    }

    public void setmResponseRegex(String responseRegex)
    {
        mResponseRegex = responseRegex;
    }

    public void setmResponseSuccessActionId(String responseSuccessActionId)
    {
        mResponseSuccessActionId = responseSuccessActionId;
    }

    public void setmResponseType(String responseType)
    {
        mResponseType = responseType;
    }

    @Override
    public String toString()
    {
        return "FhisActionResponse [mResponseType=" + mResponseType + ", mResponseRegex=" + mResponseRegex + ", mResponseSuccessActionId="
                + mResponseSuccessActionId + ", mResponseFailureActionId=" + mResponseFailureActionId + "]";
    }

}
