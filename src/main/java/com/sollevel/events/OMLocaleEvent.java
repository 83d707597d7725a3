package com.sollevel.events;

/**
 * Sent when the device's locale has changed.
 */
public class OMLocaleEvent extends OMEvent {
}
