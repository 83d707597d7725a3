package com.sollevel.events;

/**
 * Sent when the auto-assigned credentials have been suspended.
 */
public class OMAcaSuspendedEvent extends OMEvent {
}
