/*
 * Uses the same MdsNetworkPayload as the connected event, so only the event name
 * "MdsDisconnectedEvent" tells the two apart.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A mobile data network went down.
 */
public class MdsDisconnectedEvent extends ConnectivityEvent {
    public MdsDisconnectedEvent(EnumConnectionMode connectionMode, MdsNetwork network) {
        super("MdsDisconnectedEvent");
        mPayload = new MdsNetworkPayload(connectionMode, network);
    }
}
