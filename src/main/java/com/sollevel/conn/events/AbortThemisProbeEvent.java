package com.sollevel.conn.events;

/**
 * Ends a Themis probe run early; it carries no payload.
 */
public class AbortThemisProbeEvent extends ConnectivityEvent {
    public AbortThemisProbeEvent() {
        super("AbortThemisProbeEvent");
    }
}
