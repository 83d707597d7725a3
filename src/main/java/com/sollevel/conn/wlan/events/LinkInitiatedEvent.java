package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The SDK asked the OS to join the network.
 */
public class LinkInitiatedEvent extends WifiLinkEvent {
    public LinkInitiatedEvent(WiFiNetwork network) {
        super("LinkInitiatedEvent", network);
    }
}
