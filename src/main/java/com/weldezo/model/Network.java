package com.weldezo.model;

/**
 * What the finder map shows: a single hotspot or a cluster of them.
 */
public interface Network {
}
