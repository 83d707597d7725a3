/*
 * Serializable holder for one FHIS action: its type, action text, optional response rule, method
 * and response regex. FHISDBHelper builds it from an entry of the "actions" array, and FhisData
 * stores it under that entry's id.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;

/**
 * Encapsulation of an Action in the Fhis database
 */

public final class FhisAction implements Serializable
{
    private static final long serialVersionUID = 3073510520154833732L;
    private String mActionType;
    private String mAction;
    /**
     * Null when the action's JSON had no "response" object.
     */
    private FhisActionResponse mFhisActionResponse;
    /**
     * When built by FHISDBHelper, this comes from optString, so it is "" rather than null if the
     * JSON lacked "method"; mResponseRegex likewise comes from "respregex".
     */
    private String mMethod;
    private String mResponseRegex;

    public FhisAction(String actionType, String action, FhisActionResponse fhisActionResponse, String method, String responseRegex)
    {
        mActionType = actionType;
        mAction = action;
        mFhisActionResponse = fhisActionResponse;
        mMethod = method;
        mResponseRegex = responseRegex;
    }

    public String getAction()
    {
        return mAction;
    }

    public String getActionType()
    {
        return mActionType;
    }

    public FhisActionResponse getFhisActionResponse()
    {
        return mFhisActionResponse;
    }

    public void setAction(String action)
    {
        mAction = action;
    }

    public void setActionType(String actionType)
    {
        mActionType = actionType;
    }

    public void setFhisActionResponse(FhisActionResponse fhisActionResponse)
    {
        mFhisActionResponse = fhisActionResponse;
    }

    public String getMethod()
    {
        return mMethod;
    }

    public String getResponseRegex()
    {
        return mResponseRegex;
    }

    @Override
    public String toString()
    {
        return "FhisAction [mActionType=" + mActionType + ", mAction=" + mAction
                + ", mFhisActionResponse=" + mFhisActionResponse + ", mMethod=" + mMethod
                + ", mResponseRegex=" + mResponseRegex + "]";
    }

}
