/*
 * Disconnect request for any BaseNetwork, wrapped with the connection mode in a DisconnectPayload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A request to disconnect from the network.
 */
public class DisconnectRequestEvent extends ConnectivityEvent {
    public DisconnectRequestEvent(EnumConnectionMode connectionMode, BaseNetwork network) {
        super("DisconnectRequestEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }

    /**
     * Sets the payload's disable flag after construction; the cast relies on the constructor's
     * DisconnectPayload.
     */
    public void setDisableNetwork(boolean disableNetwork) {
        ((DisconnectPayload) mPayload).setDisableNetwork(disableNetwork);
    }
}
