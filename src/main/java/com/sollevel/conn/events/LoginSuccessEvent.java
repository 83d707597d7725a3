/*
 * Builds a connectivity event named "LoginSuccessEvent" whose LoginResultPayload holds the login
 * result code, the authentication method, the connection mode, the network, the failover errors
 * and whether the credentials came from the API.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

/**
 * The login to the network went through.
 */
public class LoginSuccessEvent extends ConnectivityEvent {
    public LoginSuccessEvent(int loginResult, EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode,
                             WiFiNetwork network, List<Integer> failoverErrorList, boolean isCredsFromApi) {
        super("LoginSuccessEvent");
        // The failover list is passed on as given, and LoginResultPayload stores that same
        // reference without replacing null.
        mPayload = new LoginResultPayload(loginResult, authMethod, connectionMode, network, failoverErrorList, isCredsFromApi);
    }
}
