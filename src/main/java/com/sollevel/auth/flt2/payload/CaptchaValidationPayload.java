/*
 * Holds the data for one captcha validation step. The session id and originating server are fixed
 * at construction, while credentials, the two captcha API objects, a second session id and the TLS
 * protocols are set afterwards. Every field set after construction stays null until its setter
 * runs, so readers must allow for null when a setter was skipped.
 */
package com.sollevel.auth.flt2.payload;

import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.OMPayload;

public class CaptchaValidationPayload extends OMPayload
{
    /**
     * Final, so only the constructor can set these two values.
     */
    private final String mJSessionId;
    private final String mOriginatingServer;
    private String mUsername;
    private String mPassword;
    private AuthService.Api mCaptchaRequestApi;
    private AuthService.Api mCaptchaValidationApi;
    private String mIpassSessionId;
    private String[] mTlsProtocols;

    public CaptchaValidationPayload(String jSessionId, String originatingServer)
    {
        mJSessionId = jSessionId;
        mOriginatingServer = originatingServer;
    }

    public AuthService.Api getCaptchaRequestApi()
    {
        return mCaptchaRequestApi;
    }

    public AuthService.Api getCaptchaValidationApi()
    {
        return mCaptchaValidationApi;
    }

    public String getIpassSessionId()
    {
        return mIpassSessionId;
    }

    public String getJSessionId()
    {
        return mJSessionId;
    }

    public String getOriginatingServer()
    {
        return mOriginatingServer;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String[] getTlsProtocols()
    {
        return mTlsProtocols;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setCaptchaValidationParams(AuthService.Api captchaRequestApi, AuthService.Api captchaValidationApi)
    {
        mCaptchaRequestApi = captchaRequestApi;
        mCaptchaValidationApi = captchaValidationApi;
    }

    /**
     * Replaces both the username and the password together.
     */
    public void setCreds(String username, String password)
    {
        mUsername = username;
        mPassword = password;
    }

    public void setIpassSessionId(String ipassSessionId)
    {
        mIpassSessionId = ipassSessionId;
    }
    
    /**
     * Replaces only the password and leaves the username as it was.
     */
    public void setPassword(String password)
    {
        mPassword = password;
    }

    public void setTlsProtocols(String[] tlsProtocols)
    {
        // Stores the caller's array reference itself, so later changes to that array show through
        // the getter.
        mTlsProtocols = tlsProtocols;
    }
}
