/*
 * Carries a list of manually chosen network names for connection analytics.
 */
package com.sollevel.events;

import java.util.ArrayList;
import java.util.List;

/*
 * OMManualNetworkChangeEvent carries the list of manually chosen Wi-Fi networks.
 */

public class OMManualNetworkChangeEvent extends OMConnectionAnalyticsBaseEvent {

    List<String> mManualNetworks = new ArrayList<>();

    /**
     * Copies the entries into its own list, so a null argument gives an empty list rather than
     * null.
     */
    public OMManualNetworkChangeEvent(List<String> networks){
        if ( networks != null) {
            mManualNetworks.addAll(networks);
        }
    }
    
    public List<String> getManualNetworks() {
        return mManualNetworks;
    }
}
