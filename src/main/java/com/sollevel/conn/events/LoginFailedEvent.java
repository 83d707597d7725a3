/*
 * Login failure event whose LoginResultPayload holds the result code, auth method, connection
 * mode, network, failover error list and whether the credentials came from the API.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

/**
 * The login to the network failed with the given code.
 */
public class LoginFailedEvent extends ConnectivityEvent {
    /**
     * The primary constructor; the other one reduces its Credentials to the boolean that this one
     * takes.
     */
    public LoginFailedEvent(int loginResult, EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode,
                            WiFiNetwork network, List<Integer> failoverErrorList, boolean isCredsFromApi) {
        super("LoginFailedEvent");
        mPayload = new LoginResultPayload(loginResult, authMethod, connectionMode, network, failoverErrorList, isCredsFromApi);
    }

    /**
     * The credentials tell whether they came from the API; none counts as not.
     */
    public LoginFailedEvent(int loginResult, EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode,
                            WiFiNetwork network, List<Integer> failoverErrorList, Credentials credentials) {
        // For example, null credentials give false, and credentials whose isCredentialsFromAPI()
        // returns true give true.
        this(loginResult, authMethod, connectionMode, network, failoverErrorList,
                credentials != null && credentials.isCredentialsFromAPI());
    }
}
