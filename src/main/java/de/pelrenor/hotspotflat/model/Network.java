/*
 * Declares one contract: any network type that can report its SSID.
 */
package de.pelrenor.hotspotflat.model;

public interface Network {
    String getSSID();
}
