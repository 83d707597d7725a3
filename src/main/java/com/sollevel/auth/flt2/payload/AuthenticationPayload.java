package com.sollevel.auth.flt2.payload;

import com.sollevel.auth.gis.payload.LoginPayload;

/**
 * The login details for the FLT2 authentication that follows a validated captcha. The
 * authenticator adds whether the password is dynamic.
 */
public class AuthenticationPayload extends LoginPayload
{
    private boolean mHasDynPassword;

    public AuthenticationPayload(String originatingServer, String loginURL, String abortURL, String[] protocols, boolean allowedInSecureLogin)
    {
        super(originatingServer, loginURL, abortURL, protocols, allowedInSecureLogin);
    }

    @Override
    public boolean hasDynPassword()
    {
        return mHasDynPassword;
    }

    public void setHasDynPassword(boolean hasDynPassword)
    {
        mHasDynPassword = hasDynPassword;
    }
}
