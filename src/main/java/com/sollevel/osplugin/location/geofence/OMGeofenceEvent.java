/*
 * Carries the ids and direction of a geofence crossing to event listeners; both are set once in
 * the constructor.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

/**
 * Sent when the device entered or exited registered geofences.
 */
public class OMGeofenceEvent extends OMEvent {

    private final String[] mGeofenceIds;
    private final GeofenceTransitionType mTransitionType;

    public OMGeofenceEvent(String[] geofenceIds, GeofenceTransitionType transitionType) {
        // The array is kept as passed, not copied, so changes to the caller's array show through
        // getGeofenceIds; it may be null.
        mGeofenceIds = geofenceIds;
        mTransitionType = transitionType;
    }

    public String[] getGeofenceIds() {
        return mGeofenceIds;
    }

    public GeofenceTransitionType getTransitionType() {
        return mTransitionType;
    }
}
