package com.sollevel.events;

/**
 * Sent when the preference profile has changed.
 */
public class OMPreferenceProfileChangeEvent extends OMEvent {
}
