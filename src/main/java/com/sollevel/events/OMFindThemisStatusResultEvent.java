/*
 * Event whose two final fields pair a Wi-Fi network with whether a Themis status lookup for that
 * network found a status; both are set once in the constructor and only read back.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Tells whether the Themis status of a network was found.
 */
public class OMFindThemisStatusResultEvent extends OMEvent {

    private final WiFiNetwork mNetwork;
    private final boolean mThemisStatusFound;

    public OMFindThemisStatusResultEvent(WiFiNetwork network, boolean themisStatusFound) {
        mNetwork = network;
        mThemisStatusFound = themisStatusFound;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public boolean isThemisStatusFound() {
        return mThemisStatusFound;
    }
}
