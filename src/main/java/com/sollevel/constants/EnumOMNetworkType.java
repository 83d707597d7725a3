package com.sollevel.constants;

/**
 * Kind of network.
 */
public enum EnumOMNetworkType {
    Undefined,
    WIFI,
    MDS
}
