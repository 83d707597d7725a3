package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gis.payload.CaptchaLaunchPayload;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachine;

/**
 * Base class for the states in which the captcha page is launched. The authenticator shows the
 * page on the launch event; this state records its URL, and subclasses then start polling.
 */
public abstract class CaptchaLaunchState extends GISState
{
	public CaptchaLaunchState(String name, StateMachine stateMachine)
	{
		super(name, stateMachine);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		if (getPayload() instanceof CaptchaLaunchPayload)
		{
			String captchaURL = ((CaptchaLaunchPayload) getPayload()).getCaptchaURL();
			Log.i(TAG, CLASS_NAME, "captcha URL: ", captchaURL);
			super.addLeafAccumulator(new OMLeafAccumulator("CaptchaURL", captchaURL));
		}
	}
}
