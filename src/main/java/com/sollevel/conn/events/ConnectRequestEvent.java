/*
 * Request event whose ConnectRequestPayload bundles the connection mode, target network and
 * credentials for the connection manager's states to read.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A request to connect to a network.
 */
public class ConnectRequestEvent extends ConnectivityEvent {
    public ConnectRequestEvent(EnumConnectionMode connectionMode, WiFiNetwork network, Credentials credentials) {
        super("ConnectRequestEvent");
        // The payload is built once here, and the class offers no setters.
        mPayload = new ConnectRequestPayload(connectionMode, network, credentials);
    }
}
