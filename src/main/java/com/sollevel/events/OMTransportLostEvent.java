/*
 * Event that hands receivers the ActiveTransportNetwork that was lost, mirroring
 * OMTransportAvailableEvent, which carries the same type when one appears.
 */
package com.sollevel.events;

import com.sollevel.conn.ActiveTransportNetwork;

/**
 * Sent when a transport network has been lost.
 */
public class OMTransportLostEvent extends OMEvent {

    private final ActiveTransportNetwork mTransportNetwork;

    public OMTransportLostEvent(ActiveTransportNetwork transportNetwork) {
        mTransportNetwork = transportNetwork;
    }

    public ActiveTransportNetwork getTransportNetwork() {
        return mTransportNetwork;
    }
}
