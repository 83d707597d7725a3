package com.sollevel.events;

/**
 * Base of the events that the connection analytics helper reports.
 */
public abstract class OMConnectionAnalyticsBaseEvent extends OMEvent {
}
