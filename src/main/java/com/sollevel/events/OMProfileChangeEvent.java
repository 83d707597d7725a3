package com.sollevel.events;

/**
 * Base of the events about a change of the user's profile.
 */
public abstract class OMProfileChangeEvent extends OMEvent {
}
