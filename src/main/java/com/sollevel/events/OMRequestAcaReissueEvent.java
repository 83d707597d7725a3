package com.sollevel.events;

/**
 * Asks for the auto-assigned credentials to be issued again.
 */
public class OMRequestAcaReissueEvent extends OMEvent {
}
