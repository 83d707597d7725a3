package com.sollevel.events;

import com.sollevel.constants.EnumTransportNetwork;

/**
 * Sent when the system has validated internet access on a transport.
 */
public class OMInternetValidatedEvent extends OMEvent {

    private final EnumTransportNetwork mTransportType;

    public OMInternetValidatedEvent(EnumTransportNetwork transportType) {
        mTransportType = transportType;
    }

    public EnumTransportNetwork getTransportType() {
        return mTransportType;
    }
}
