package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A logout from a network, by the authentication method it was logged in with.
 */
public class LogoutPayload extends ConnectivityPayload {
    private final EnumAuthenticationMethod mAuthenticationMethod;

    public LogoutPayload(EnumAuthenticationMethod authenticationMethod, EnumConnectionMode connectionMode, BaseNetwork network) {
        super(connectionMode, network);
        mAuthenticationMethod = authenticationMethod;
    }

    public EnumAuthenticationMethod getAuthenticationMethod() {
        return mAuthenticationMethod;
    }
}
