/*
 * Extends AuthNotification with a CaptchaState and an optional URL, so listeners can tell which
 * captcha step occurred; the URL is set separately after construction.
 */
package com.sollevel.auth;

/*
 * CaptchaNotification
 *
 * Captcha message notifications for ongoing events.
 */
public class CaptchaNotification extends AuthNotification
{
    public static final int MSG_DISPLAY_CAPTCHA = 11;
    public static final int MSG_CLOSE_CAPTCHA_PAGE = 12;
    public static final int MSG_CAPTCHA_SUCCESS = 13;
    public static final int MSG_GATEWAY_REJECT = 14;
    
    public enum CaptchaState
    {
        DisplayCaptcha,
        CloseCaptcha,
        CloseCaptchaLoginFail,
        CaptchaSuccess,
        GatewayReject,
        Timeout
    }
    
    private CaptchaState mCaptchaState;
    private String mCaptchaUrl;
    
    public CaptchaNotification(CaptchaState captchaState)
    {
        // The inherited response code is always 0 here; the meaningful value is the captcha state.
        super(0);
        mCaptchaState = captchaState;
    }
    
    public CaptchaState getCaptchaState()
    {
        return mCaptchaState;
    }
    
    public String getCaptchaUrl()
    {
        return mCaptchaUrl;
    }
    
    public void setCaptchaUrl(String captchaUrl)
    {
        mCaptchaUrl = captchaUrl;
    }
}
