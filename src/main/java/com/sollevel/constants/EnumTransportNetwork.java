package com.sollevel.constants;

/**
 * Transport a network request is for.
 */
public enum EnumTransportNetwork {
    NONE,
    TRANSPORT_NETWORK_WIFI,
    TRANSPORT_NETWORK_CELLULAR
}
