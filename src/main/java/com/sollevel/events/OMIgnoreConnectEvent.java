package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Asks the connection manager to drop the connection request for a network.
 */
public class OMIgnoreConnectEvent extends OMEvent {

    private final WiFiNetwork mNetwork;

    public OMIgnoreConnectEvent(WiFiNetwork network) {
        mNetwork = network;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }
}
