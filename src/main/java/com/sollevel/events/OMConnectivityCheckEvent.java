package com.sollevel.events;

/**
 * Asks for a check of the current connectivity.
 */
public class OMConnectivityCheckEvent extends OMEvent {
}
