package com.sollevel.auth.flt2;

import com.sollevel.auth.gis.IGisAuthenticator;

/**
 * FLT2 shows a captcha, so it needs to know whether the app can show it to the user.
 */
public interface IFLT2Authenticator extends IGisAuthenticator
{
    void setForegroundInfo(boolean isVisibilityListenerRegistered, boolean isForeground, boolean isUserInitiatedConnection);
}
