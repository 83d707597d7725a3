/*
 * Connection-analytics event carrying the list of Wi-Fi networks in range; the list is stored as
 * passed and the getter returns it without a copy.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.List;

/**
 * Carries the Wi-Fi networks in range.
 */
public class OMVisibleWifiNetworksEvent extends OMConnectionAnalyticsBaseEvent {

    private final List<WiFiNetwork> mListOfNetworks;

    public OMVisibleWifiNetworksEvent(List<WiFiNetwork> listOfNetworks) {
        mListOfNetworks = listOfNetworks;
    }

    public List<WiFiNetwork> getListOfNetworks() {
        return mListOfNetworks;
    }
}
