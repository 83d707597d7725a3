package com.sollevel.constants;

/**
 * Coarse state of the Wi-Fi network, mirroring the platform's.
 */
public enum EnumWifiNetworkState {
    CONNECTING,
    CONNECTED,
    SUSPENDED,
    DISCONNECTING,
    DISCONNECTED,
    UNKNOWN
}
