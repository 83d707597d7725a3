package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.AuthResponsePayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the captcha was failed, timed out or was not accepted by the provider.
 */
public class CaptchaValidationFailedEvent extends StateMachineEvent
{
    public CaptchaValidationFailedEvent(int errorCode)
    {
        super("CaptchaValidationFailedEvent");
        mPayload = new AuthResponsePayload(errorCode);
    }
}
