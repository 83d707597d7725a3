/*
 * Records one captcha met while connecting: its type, the network SSID and an elapsed time.
 */
package com.sollevel.events;

public class OMConnectionCaptchaEvent extends OMConnectionAnalyticsBaseEvent {
    private String mSsid;
    private long mTimeElapsed;
    private String mCaptchaType;

    /**
     * captchaType comes first in the parameter list even though it is assigned last.
     */
    public OMConnectionCaptchaEvent(String captchaType, String ssid, long timeElapsed) {
        mSsid = ssid;
        mTimeElapsed = timeElapsed;
        mCaptchaType = captchaType;
    }

    public String getCaptchaType() {
        return mCaptchaType;
    }

    public String getSsid() {
        return mSsid;
    }

    public long getTimeElapsed() {
        return mTimeElapsed;
    }
}
