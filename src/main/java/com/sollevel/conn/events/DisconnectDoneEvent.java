/*
 * Done event that takes any BaseNetwork, not only a WiFiNetwork, and wraps it with the mode in a
 * DisconnectPayload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The disconnect sequence is over; leads back to idle.
 */
public class DisconnectDoneEvent extends ConnectivityEvent {
    public DisconnectDoneEvent(EnumConnectionMode connectionMode, BaseNetwork network) {
        super("DisconnectDoneEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }
}
