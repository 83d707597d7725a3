/*
 * Requests a logout as an event named "LogoutEvent"; its LogoutPayload takes the authentication
 * method first, then the connection mode and the network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.LogoutPayload;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Logs out of the network before disconnecting.
 */
public class LogoutEvent extends ConnectivityEvent {
    public LogoutEvent(EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode, BaseNetwork network) {
        super("LogoutEvent");
        mPayload = new LogoutPayload(authMethod, connectionMode, network);
    }
}
