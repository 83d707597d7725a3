package com.sollevel.conn.events;

import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;
import java.util.List;

/**
 * The OS blocks the app's network access (doze, background); the AmIOn test waits.
 */
public class NetworkAccessSuspendedEvent extends ConnectivityEvent {
    public NetworkAccessSuspendedEvent(List<AmIOnEntry> amIOnUrls, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("NetworkAccessSuspendedEvent");
        mPayload = new TestAmIOnPayload(amIOnUrls, connectionMode, network, false);
    }
}
