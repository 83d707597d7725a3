package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.osplugin.location.geofence.WiFiPoiItem;

/**
 * Asks for a geofence to be created around a network, or a point of interest to be removed.
 */
public class OMPoiUpdateEvent extends OMEvent {

    private WiFiNetwork mWiFiNetwork;
    private WiFiPoiItem mWifiPoiItem;
    private final boolean mIsUpdate;

    /**
     * Update: create a geofence for the network.
     */
    public OMPoiUpdateEvent(WiFiNetwork network) {
        mWiFiNetwork = network;
        mIsUpdate = true;
    }

    /**
     * Removal of the point of interest.
     */
    public OMPoiUpdateEvent(WiFiPoiItem poiItem) {
        mWifiPoiItem = poiItem;
        mIsUpdate = false;
    }

    public boolean isUpdate() {
        return mIsUpdate;
    }

    public WiFiNetwork getWiFiNetwork() {
        return mWiFiNetwork;
    }

    public WiFiPoiItem getWifiPoiItem() {
        return mWifiPoiItem;
    }
}
