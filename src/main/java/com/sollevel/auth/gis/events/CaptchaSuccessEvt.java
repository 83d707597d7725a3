package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the captcha was completed.
 */
public class CaptchaSuccessEvt extends StateMachineEvent
{
	public CaptchaSuccessEvt()
	{
		this("CaptchaSuccessEvt");
	}

	protected CaptchaSuccessEvt(String name)
	{
		super(name);
	}
}
