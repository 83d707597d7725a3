/*
 * Reports a connection with internet access as an event named "WifiConnectedEvent" whose
 * WifiConnectedPayload holds the status code, the connection mode, the authentication method, the
 * network, the success reason and an untyped extra object.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.WifiConnectedPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The network is connected with internet access.
 */
public class WifiConnectedEvent extends ConnectivityEvent {
    public WifiConnectedEvent(int connectionStatusCode, EnumConnectionMode connectionMode, EnumAuthenticationMethod authMethod, WiFiNetwork network, EnumConnectSuccessReason reason, Object extra) {
        super("WifiConnectedEvent");
        mPayload = new WifiConnectedPayload(connectionStatusCode, connectionMode, authMethod, network, reason, extra);
    }
}
