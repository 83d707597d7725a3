/*
 * Signals a portal found by the AmIOn test as an event named "PreAuthEvent" whose PreAuthPayload
 * holds the network, the connection mode and the AmIOn result.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The AmIOn test met a portal; the pre-authentication checks come next.
 */
public class PreAuthEvent extends ConnectivityEvent {
    public PreAuthEvent(WiFiNetwork network, EnumConnectionMode connectionMode, AmIOnResult amIOnResult) {
        super("PreAuthEvent");
        mPayload = new PreAuthPayload(network, connectionMode, amIOnResult);
    }

    /**
     * Credentials are added after construction; the cast relies on mPayload still being the
     * PreAuthPayload set in the constructor.
     */
    public void setCredentials(Credentials credentials) {
        ((PreAuthPayload) mPayload).setCredentials(credentials);
    }
}
