package com.sollevel.auth.flt2;

import com.sollevel.auth.AuthNotification;

/**
 * Notification type for FLT2 authentications: the result code, the redirection URL on success
 * and whether a post-auth AmIOn check is wanted on failure.
 */
public class FLT2AuthNotification extends AuthNotification
{
    private boolean mPerformPostAuthAmIOn = false;
    private String mRedirectionUrl;

    public FLT2AuthNotification(int responseCode)
    {
        super(responseCode);
    }

    public boolean performPostAuthAmIOn()
    {
        return mPerformPostAuthAmIOn;
    }

    public void performPostAuthAmIOn(boolean performPostAuthAmIOn)
    {
        mPerformPostAuthAmIOn = performPostAuthAmIOn;
    }

    public String getRedirectionUrl()
    {
        return mRedirectionUrl;
    }

    public void setRedirectionUrl(String redirectionUrl)
    {
        mRedirectionUrl = redirectionUrl;
    }
}
