package com.sollevel.data.inflightv2;

/**
 * What to fall back to when an auth service fails: another auth service, after a number of
 * failed attempts.
 */
public class PolicyFailover
{
    private final String mFailoverServiceId;
    private final int mRetries;

    public PolicyFailover(String failoverServiceId, int retries)
    {
        mFailoverServiceId = failoverServiceId;
        mRetries = retries;
    }

    public String getFailoverServiceId()
    {
        return mFailoverServiceId;
    }

    public int getRetries()
    {
        return mRetries;
    }
}
