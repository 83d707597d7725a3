package com.sollevel.auth.gis.events;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Asks for the captcha page to be closed, with the captcha state to report.
 */
public class CloseCaptchaEvent extends StateMachineEvent
{
	private final CaptchaNotification.CaptchaState mCaptchaState;

	public CloseCaptchaEvent(CaptchaNotification.CaptchaState captchaState)
	{
		super("CloseCaptchaEvent");
		mCaptchaState = captchaState;
	}

	public CaptchaNotification.CaptchaState getCaptchaState()
	{
		return mCaptchaState;
	}
}
