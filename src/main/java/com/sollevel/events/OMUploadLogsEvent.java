package com.sollevel.events;

/**
 * Asks for the collected logs to be uploaded.
 */
public class OMUploadLogsEvent extends OMEvent {
}
