package com.sollevel.auth.devicescape;

import com.sollevel.auth.IAuthenticator;

/**
 * The Devicescape authenticator also passes the user's acceptance of a network's terms on.
 */
public interface IDSAuthenticator extends IAuthenticator
{
    void setNetworkTCAcceptance();
}
