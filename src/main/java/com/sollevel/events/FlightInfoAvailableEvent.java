package com.sollevel.events;

import com.sollevel.conn.util.inflight.FlightInfo;

/**
 * Carries the flight information read from an in-flight service.
 */
public class FlightInfoAvailableEvent extends OMEvent {

    private final FlightInfo mFlightInfo;

    public FlightInfoAvailableEvent(FlightInfo flightInfo) {
        mFlightInfo = flightInfo;
    }

    public FlightInfo getFlightInfo() {
        return mFlightInfo;
    }
}
