package com.sollevel.conn.util.inflight;

/**
 * Which generation of in-flight portal answered: OLD has only the status API, NEW the newer
 * service APIs.
 */
public enum InflightArchitecture {
    OLD,
    NEW
}
