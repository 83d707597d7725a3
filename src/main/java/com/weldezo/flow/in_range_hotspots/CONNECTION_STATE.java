/*
 * Three connection phases for a hotspot: not connected, loading, connected.
 */
package com.weldezo.flow.in_range_hotspots;

public enum CONNECTION_STATE {
    NOT_CONNECTED,
    LOADING,
    CONNECTED
}
