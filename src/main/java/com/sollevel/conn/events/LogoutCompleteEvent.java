/*
 * Reports that a logout has finished, as an event named "LogoutCompleteEvent" whose plain
 * ConnectivityPayload holds only the connection mode and the network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The logout is over.
 */
public class LogoutCompleteEvent extends ConnectivityEvent {
    public LogoutCompleteEvent(EnumConnectionMode connectionMode, BaseNetwork network) {
        super("LogoutCompleteEvent");
        mPayload = new ConnectivityPayload(connectionMode, network);
    }
}
