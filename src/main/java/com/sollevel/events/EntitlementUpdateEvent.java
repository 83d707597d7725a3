package com.sollevel.events;

/**
 * Sent when the user's entitlements have been updated.
 */
public class EntitlementUpdateEvent extends OMEvent {
}
