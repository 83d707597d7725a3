package com.sollevel.auth;

import com.sollevel.accumulator.OMAccumulator;

/**
 * Common interface of the authenticators that log the device into a hotspot. Each authenticator
 * reports its results to the connection manager through notifyConnectionManager.
 */
public interface IAuthenticator
{
    /**
     * Initialize the authenticator.
     */
    void initialize();

    /**
     * Release what initialize set up.
     */
    void uninitialize();

    /**
     * Disable the currently active login/logoff request.
     */
    boolean abort();

    /**
     * Initiate the login with the given login information.
     */
    void login(BaseLoginInfo loginInfo);

    /**
     * Initiate the logoff.
     */
    void logoff(String logoffInfo);

    void notifyConnectionManager(AuthNotification notification);

    void setAccumulator(OMAccumulator accumulator);

    void setAllowedInSecureLogin(boolean allowed);

    void setAuthRetryEnabled(boolean enabled);

    /**
     * The authentication timeout in seconds.
     */
    void setAuthTimeout(int timeout);

    void setConnectionFlowAccumulator(OMAccumulator accumulator);

    void setSessionId(String sessionId);

    void setTLSProtocols(String[] protocols);

    void setUserCreds(String userName, String password, boolean hasDynamicPwd);
}
