package com.sollevel.events;

/**
 * Asks for a heartbeat record to be written.
 */
public class OMHeartBeatRecordEvent extends OMEvent {
}
