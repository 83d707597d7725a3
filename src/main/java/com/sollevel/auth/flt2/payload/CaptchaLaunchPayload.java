package com.sollevel.auth.flt2.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * Holds the session id found in the login URL and the server the lookup started from; the
 * authenticator adds the network name shown on the captcha page.
 */
public class CaptchaLaunchPayload extends OMPayload
{
    private final String mJSessionId;
    private final String mOriginatingServer;
    private String mNetworkName;

    public CaptchaLaunchPayload(String jSessionId, String originatingServer)
    {
        mJSessionId = jSessionId;
        mOriginatingServer = originatingServer;
    }

    public String getJSessionId()
    {
        return mJSessionId;
    }

    public String getNetworkName()
    {
        return mNetworkName;
    }

    public String getOriginatingServer()
    {
        return mOriginatingServer;
    }

    public void setNetworkName(String networkName)
    {
        mNetworkName = networkName;
    }
}
