package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Asks the connection manager to go on with the login to a network.
 */
public class OMLoginEvent extends OMEvent {

    private final WiFiNetwork mWifiNetwork;

    public OMLoginEvent(WiFiNetwork wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }

    public WiFiNetwork getWifiNetwork() {
        return mWifiNetwork;
    }
}
