package com.sollevel.events;

/**
 * Sent when the minimum Themis ranking has changed.
 */
public class OMMinThemisRankingChangedEvent extends OMEvent {
}
