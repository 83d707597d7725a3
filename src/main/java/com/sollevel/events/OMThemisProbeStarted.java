package com.sollevel.events;

/**
 * Sent when a Themis probe has started.
 */
public class OMThemisProbeStarted extends OMEvent {
}
