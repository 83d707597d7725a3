package com.sollevel.osplugin.location.geofence;

/**
 * Which way a geofence was crossed.
 */
public enum GeofenceTransitionType {
    ENTRY,
    EXIT
}
