/*
 * Lists detected user activity kinds, with UNKNOWN as the last of the eight values.
 */
package com.sollevel.constants;

/**
 * Detected user activities.
 */
public enum EnumActivityType {
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    RUNNING,
    STILL,
    TILTING,
    WALKING,
    UNKNOWN
}
