package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.statemachine.OMPayload;

/**
 * Base of the connection manager's payloads: the connection mode and the network an event is
 * about.
 */
public class ConnectivityPayload extends OMPayload {
    protected final EnumConnectionMode mConnectionMode;
    protected BaseNetwork mNetwork;

    public ConnectivityPayload(EnumConnectionMode connectionMode, BaseNetwork network) {
        mConnectionMode = connectionMode;
        mNetwork = network;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public BaseNetwork getNetwork() {
        return mNetwork;
    }
}
