package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload of the disconnect sequence (request, cancel, disconnecting, disconnected, done).
 */
public class DisconnectPayload extends ConnectivityPayload {
    /* set when a cancelled network is to be disabled in the OS */
    private boolean mDisableNetwork = false;

    public DisconnectPayload(EnumConnectionMode connectionMode, BaseNetwork network) {
        super(connectionMode, network);
    }

    public boolean disablenetwork() {
        return mDisableNetwork;
    }

    public void setDisableNetwork(boolean disableNetwork) {
        mDisableNetwork = disableNetwork;
    }
}
