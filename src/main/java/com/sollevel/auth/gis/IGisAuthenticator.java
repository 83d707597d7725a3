package com.sollevel.auth.gis;

import com.sollevel.auth.IAuthenticator;

/**
 * A GIS authenticator also keeps the login URL and the logoff URL the gateway gave.
 */
public interface IGisAuthenticator extends IAuthenticator
{
    String getLogOffURL();

    String getLoginUrl();
}
