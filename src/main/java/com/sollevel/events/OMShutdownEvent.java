package com.sollevel.events;

/**
 * Sent when the device is shutting down.
 */
public class OMShutdownEvent extends OMEvent {
}
