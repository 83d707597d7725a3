/*
 * Posts an already built AuthenticationPayload as an event; CaptchaValidationState builds that
 * payload from the validation reply.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.AuthenticationPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts the FLT2 authentication once the captcha was validated.
 */
public class AuthenticationEvent extends StateMachineEvent
{
    public AuthenticationEvent(AuthenticationPayload payload)
    {
        super("AuthenticationEvent");
        mPayload = payload;
    }

    /**
     * Writes through to the payload, so it must be called before the event is handled for the flag
     * to count.
     */
    public void setHasDynPassword(boolean hasDynPassword)
    {
        ((AuthenticationPayload) mPayload).setHasDynPassword(hasDynPassword);
    }
}
