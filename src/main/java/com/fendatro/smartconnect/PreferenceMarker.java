package com.fendatro.smartconnect;

/*
 * Marker interface for Smart Connect preferences.
 */
public interface PreferenceMarker {

}
