/*
 * Reports that a mobile data network came up, as an event named "MdsConnectedEvent" wrapping the
 * connection mode and the MdsNetwork in an MdsNetworkPayload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A mobile data network is connected.
 */
public class MdsConnectedEvent extends ConnectivityEvent {
    public MdsConnectedEvent(EnumConnectionMode connectionMode, MdsNetwork network) {
        super("MdsConnectedEvent");
        mPayload = new MdsNetworkPayload(connectionMode, network);
    }
}
