package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 *   This payload holds the URL of the captcha page to launch.
 */
public class CaptchaLaunchPayload extends OMPayload
{
	private final String mCaptchaURL;

	public CaptchaLaunchPayload(String captchaURL)
	{
		mCaptchaURL = captchaURL;
	}

	public String getCaptchaURL()
	{
		return mCaptchaURL;
	}
}
