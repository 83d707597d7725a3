/*
 * Starts a disconnect as an event named "WifiDisconnectingEvent", sharing the DisconnectPayload
 * type with the disconnected event.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Starts disconnecting from the network.
 */
public class WifiDisconnectingEvent extends ConnectivityEvent {
    public WifiDisconnectingEvent(EnumConnectionMode connectionMode, BaseNetwork network) {
        super("WifiDisconnectingEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }
}
