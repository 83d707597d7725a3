/*
 * Reports that the network refused the key, wrapping the network in a WifiLinkPayload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The network refused the key.
 */
public class WifiKeyInvalidEvent extends WifiLinkEvent {
    public WifiKeyInvalidEvent(WiFiNetwork network) {
        super("WifiKeyInvalidEvent", network);
    }
}
