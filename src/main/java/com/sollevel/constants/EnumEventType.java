package com.sollevel.constants;

/**
 * Events that an event-actions policy reacts to; names as in the policy XML.
 */
public enum EnumEventType {
    OnAppFirstLaunch
}
