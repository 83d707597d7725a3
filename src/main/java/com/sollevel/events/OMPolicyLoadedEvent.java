package com.sollevel.events;

/**
 * Sent when the connection manager policies have been loaded.
 */
public class OMPolicyLoadedEvent extends OMEvent {
}
