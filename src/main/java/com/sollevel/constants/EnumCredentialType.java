package com.sollevel.constants;

/**
 * Where the user's credentials came from.
 */
public enum EnumCredentialType {
    MANUAL_ASSIGNED,
    AUTO_ASSIGNED,
    ACA_MIGRATED
}
