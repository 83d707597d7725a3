/*
 * Holds one scan's Wi-Fi networks keyed by SSID and measures how much another scan's access points
 * overlap with its own. The constructor stores a clone of each network, so later changes to the
 * input objects do not reach the map. Networks sharing an SSID collapse to the last one in the
 * input list.
 */
package com.sollevel.demeter;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Demeter personal data structure
 */
class DemeterNetworkListInfo {
    private HashMap<String, WiFiNetwork> mWifiNetworksList = new HashMap<>();

    public DemeterNetworkListInfo(List<WiFiNetwork> networks) {
        for (WiFiNetwork wifiNetwork : networks) {
            mWifiNetworksList.put(wifiNetwork.getSSID(), wifiNetwork.clone());
        }
    }

    /**
     * Returns the live map, not a copy, so callers that add to it change this object.
     */
    public synchronized HashMap<String, WiFiNetwork> getNetworkMap() {
        return mWifiNetworksList;
    }

    /**
     * calculate overlap between two sets of networks
     * |Intersection of A and B|/|B|
     *
     * @param other
     * @return overlap percentage
     */
    public synchronized double overlap(DemeterNetworkListInfo other) {
        if (other != null) {

            HashSet<Object> intersection = new HashSet<Object>();
            HashSet<Object> compareDenominator = new HashSet<Object>();

            // Example: this side holds access points a, b, c and other holds b, c, d, e; the
            // intersection keeps b and c, giving 2 / 4 = 0.5. A null other counts as full overlap,
            // and an other with no access points gives 0.0 before this side is read.
            for (WiFiNetwork network : other.mWifiNetworksList.values()) {
                compareDenominator.addAll(network.getAccessPointList());
            }
            if (compareDenominator.size() == 0)
                return 0.0;

            for (WiFiNetwork network : mWifiNetworksList.values()) {
                intersection.addAll(network.getAccessPointList());
            }

            intersection.retainAll(compareDenominator);
            return ((double) intersection.size()) / compareDenominator.size();
        }
        return 1.0;
    }
}
