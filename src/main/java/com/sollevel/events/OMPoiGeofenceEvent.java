/*
 * Event pairing one geofence transition type with the list of Wi-Fi points of interest it applies
 * to, so every item in the list shares the same transition.
 */
package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.WiFiPoiItem;

import java.util.List;

/**
 * Carries the points of interest whose geofences the device has entered or left.
 */
public class OMPoiGeofenceEvent extends OMEvent {

    private final GeofenceTransitionType mTransitionType;
    private final List<WiFiPoiItem> mPoiItems;

    public OMPoiGeofenceEvent(GeofenceTransitionType transitionType, List<WiFiPoiItem> poiItems) {
        mTransitionType = transitionType;
        // The list reference is stored as passed, not copied, so later changes by the sender show
        // through getPoiItems.
        mPoiItems = poiItems;
    }

    public GeofenceTransitionType getTransitionType() {
        return mTransitionType;
    }

    public List<WiFiPoiItem> getPoiItems() {
        return mPoiItems;
    }
}
