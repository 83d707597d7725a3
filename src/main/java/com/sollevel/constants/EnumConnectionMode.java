package com.sollevel.constants;

/**
 * Who started a connection. The ordinal is stored with recent connections.
 */
public enum EnumConnectionMode {
    UNINITIALIZED,
    OS_CONN,
    USER_CONN,
    AUTO_CONN,
    THEMIS_PROBE
}
