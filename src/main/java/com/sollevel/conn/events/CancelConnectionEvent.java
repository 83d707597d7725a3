/*
 * Cancel event that carries a DisconnectPayload with the connection mode and the network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Cancels the connection attempt in progress; leads to the disconnecting state.
 */
public class CancelConnectionEvent extends ConnectivityEvent {
    public CancelConnectionEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("CancelConnectionEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }

    /**
     * Changes the flag on the payload after construction; the cast relies on the constructor
     * having set a DisconnectPayload.
     */
    public void setDisableNetwork(boolean disableNetwork) {
        ((DisconnectPayload) mPayload).setDisableNetwork(disableNetwork);
    }
}
