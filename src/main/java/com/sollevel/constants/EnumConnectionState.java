package com.sollevel.constants;

/**
 * State of the device's connectivity.
 */
public enum EnumConnectionState {
    DISCONNECTED,
    CONNECTED,
    ONLINE
}
