/*
 * Holds a WiFiNetwork and the EnumConnectionMode given with it. Both are final, are assigned once
 * in the constructor and are returned unchanged by the getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * This class will contain the OM Pre Login Event information
 */
public class OMPreLoginEvent extends OMEvent {

    private final WiFiNetwork mWifiNet;
    private final EnumConnectionMode mConnectionMode;

    public OMPreLoginEvent(WiFiNetwork network, EnumConnectionMode connectionMode) {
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
