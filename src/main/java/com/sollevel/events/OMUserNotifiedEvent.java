package com.sollevel.events;

/**
 * Sent when the user has been notified of a login failure.
 */
public class OMUserNotifiedEvent extends OMEvent {
}
