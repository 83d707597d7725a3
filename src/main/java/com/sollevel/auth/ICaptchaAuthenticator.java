package com.sollevel.auth;

/**
 * An authenticator whose login goes through a captcha that is polled for its result.
 */
public interface ICaptchaAuthenticator extends IAuthenticator
{
    void resetCaptchaPollCounter();
}
