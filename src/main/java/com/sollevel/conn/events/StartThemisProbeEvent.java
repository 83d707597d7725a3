package com.sollevel.conn.events;

import com.sollevel.conn.payload.ThemisProbePayload;
import com.sollevel.themis.probe.ThemisProbeObject;
import java.util.LinkedHashSet;

/**
 * Starts a Themis probe run over the given networks.
 */
public class StartThemisProbeEvent extends ConnectivityEvent {
    public StartThemisProbeEvent(LinkedHashSet<ThemisProbeObject> probeObjects) {
        super("StartThemisProbeEvent");
        mPayload = new ThemisProbePayload(probeObjects);
    }
}
