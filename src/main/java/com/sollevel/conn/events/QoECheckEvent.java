/*
 * Starts the quality check after a login as an event named "QoECheckEvent" whose QoECheckPayload
 * holds the connection status code, the connection mode, the authentication method, the network
 * and the success reason.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.QoECheckPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The login went through; the connection's quality is checked next.
 */
public class QoECheckEvent extends ConnectivityEvent {
    public QoECheckEvent(int connectionStatus, EnumConnectionMode connectionMode, EnumAuthenticationMethod authMethod, WiFiNetwork network, EnumConnectSuccessReason reason) {
        super("QoECheckEvent");
        mPayload = new QoECheckPayload(connectionStatus, connectionMode, authMethod, network, reason);
    }
}
