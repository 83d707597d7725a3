/*
 * Starts the pre-AmIOn service check as an event named "PreAmIonEvent" whose ServiceCheckPayload
 * holds the connection mode, the network and a retry flag; AmIOn entries are attached afterwards.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Starts the service check that comes before the AmIOn test.
 */
public class PreAmIonEvent extends ConnectivityEvent {
    /**
     * A first attempt: isRetry is false.
     */
    public PreAmIonEvent(EnumConnectionMode connectionMode, BaseNetwork network) {
        this(connectionMode, network, false);
    }

    public PreAmIonEvent(EnumConnectionMode connectionMode, BaseNetwork network, boolean isRetry) {
        super("PreAmIonEvent");
        mPayload = new ServiceCheckPayload(connectionMode, network, isRetry);
    }

    /**
     * The cast relies on mPayload still being the ServiceCheckPayload that the constructors
     * created.
     */
    public void setAmIOnConfig(List<AmIOnEntry> amIOnEntries) {
        ((ServiceCheckPayload) mPayload).setAmIOnEntries(amIOnEntries);
    }
}
