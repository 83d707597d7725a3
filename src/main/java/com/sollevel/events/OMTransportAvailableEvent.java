/*
 * Event that hands receivers the ActiveTransportNetwork that became available;
 * OMTransportLostEvent carries the same type when a transport goes away.
 */
package com.sollevel.events;

import com.sollevel.conn.ActiveTransportNetwork;

/**
 * Sent when a requested transport network has become available.
 */
public class OMTransportAvailableEvent extends OMEvent {

    private final ActiveTransportNetwork mTransportNetwork;

    public OMTransportAvailableEvent(ActiveTransportNetwork transportNetwork) {
        mTransportNetwork = transportNetwork;
    }

    public ActiveTransportNetwork getTransportNetwork() {
        return mTransportNetwork;
    }
}
