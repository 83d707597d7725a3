package com.fendatro.smartconnect.autoconnect;

/**
 * Asked before the SDK removes a saved Wi-Fi configuration; a store can keep configurations it
 * owns.
 */
public interface NetworkConfigStore {
    boolean canRemoveNetworkConfig(String ssid, String bssid);
}
