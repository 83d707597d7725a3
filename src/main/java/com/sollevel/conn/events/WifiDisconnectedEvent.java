/*
 * Reports the link down as an event named "WifiDisconnectedEvent"; the constructor takes the
 * network first, but DisconnectPayload takes the connection mode first.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The Wi-Fi link is down.
 */
public class WifiDisconnectedEvent extends ConnectivityEvent {
    public WifiDisconnectedEvent(BaseNetwork network, EnumConnectionMode connectionMode) {
        super("WifiDisconnectedEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }
}
