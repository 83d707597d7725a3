package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class NetworkSorter {

    private static final String TAG = "SMC.NetworkSorter";

    private Comparator<WiFiNetwork> mSortComparator;

    NetworkSorter() {
        mSortComparator = new DefaultComparator();
    }

    // orders the network with the higher signal level first
    private int compareSiglvl(WiFiNetwork net1, WiFiNetwork net2) {

        int lev1 = net1.mSignalLevel;
        int lev2 = net2.mSignalLevel;
        // Reversed order: a higher level, for example -50 dBm against -70 dBm, sorts first.
        if (lev1 < lev2)
            return 1;

        return (lev1 == lev2) ? 0 : -1;
    }

    void sortNetworks(ArrayList<WiFiNetwork> networks) {
        try {
            // A failed sort is only logged; callers get no signal.
            Collections.sort(networks, mSortComparator);
        } catch (IllegalArgumentException iae) { // can occur when transitivity contract is broken
            Log.e(TAG, iae.getMessage());
        }
    }

    /**
     * Identified networks come first, with higher predicted success first among them. Ties, and
     * pairs where neither is identified, fall through to signal level.
     */
    private class DefaultComparator implements Comparator<WiFiNetwork> {

        // sort by means of:
        // 1) identified networks
        // 2) Best themisPredictedSuccess (Maximum Success Value)
        // 3) Signal strength
        @Override
        public int compare(WiFiNetwork net1, WiFiNetwork net2) {

            // prioritize on identified networks
            if (net1.isIpassIdentifiedNetwork()) {
                if (net2.isIpassIdentifiedNetwork()) {
                    // sort using THEMIS predicted success
                    if (net1.getBestThemisPredictedSuccess() < net2.getBestThemisPredictedSuccess())
                        return 1;
                    else if (net1.getBestThemisPredictedSuccess() > net2.getBestThemisPredictedSuccess())
                        return -1;
                } else
                    return -1;
            } else {
                if (net2.isIpassIdentifiedNetwork()) {
                    return 1;
                }
            }
            // sort using Signal strength
            return compareSiglvl(net1, net2);
        }
    }

    /**
     * Case-insensitive SSID order; mSsid must not be null on either network.
     */
    class NetworkNameComparator implements Comparator<WiFiNetwork> {

        @Override
        public int compare(WiFiNetwork net1, WiFiNetwork net2) {

            // prioritize on SSID name
            return net1.mSsid.compareToIgnoreCase(net2.mSsid);
        }
    }

}
