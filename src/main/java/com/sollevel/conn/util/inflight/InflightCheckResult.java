package com.sollevel.conn.util.inflight;

/**
 * The outcome of an in-flight service check.
 */
public enum InflightCheckResult {
    UNKNOWN,
    SUCCESS,
    FAILURE
}
