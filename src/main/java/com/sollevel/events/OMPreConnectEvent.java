/*
 * Pairs a WiFiNetwork with an EnumConnectionMode. Both fields are final, are set once in the
 * constructor and are read back unchanged through the two getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Class for PreConnectEvent
 */
public class OMPreConnectEvent extends OMEvent {

    private final WiFiNetwork mWifiNet;
    private final EnumConnectionMode mConnectionMode;

    public OMPreConnectEvent(WiFiNetwork network, EnumConnectionMode connectionMode) {
        mWifiNet = network;
        mConnectionMode = connectionMode;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public WiFiNetwork getWifiNetwork() {
        return mWifiNet;
    }

}
