/*
 * Holds the network a Wi-Fi link event is about; WifiLinkEvent builds one per event, and states
 * read the network back to post follow-up events.
 */
package com.sollevel.conn.wlan.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.statemachine.OMPayload;

/**
 * The network a Wi-Fi link event is about.
 */
public class WifiLinkPayload extends OMPayload {
    /**
     * Not checked for null, so an event built with a null network carries null here.
     */
    private WiFiNetwork mWifiNetwork;

    public WifiLinkPayload(WiFiNetwork wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }

    public WiFiNetwork getWifiNetwork() {
        return mWifiNetwork;
    }

    public void setWifiNetwork(WiFiNetwork wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }
}
