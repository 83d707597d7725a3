package com.sollevel.auth.flt2.states;

import com.sollevel.auth.gis.states.AuthenticateState;
import com.sollevel.statemachine.StateMachine;

/**
 * FLT2 authentication: once the captcha is validated, the credentials are posted to the login
 * URL as in GIS, and the gateway's reply is handled the same way. The payload is an
 * AuthenticationPayload.
 */
public class AuthenticationState extends AuthenticateState
{
    private static final String NAME = "FLT2AuthenticationState: ";

    public AuthenticationState(StateMachine owner)
    {
        super(NAME, owner);
    }
}
