/*
 * Reports that the link is down; LinkDisconnectingState also posts it on timeout, with the
 * payload's network or null.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is down.
 */
public class LinkDisconnectedEvent extends WifiLinkEvent {
    public LinkDisconnectedEvent(WiFiNetwork network) {
        super("LinkDisconnectedEvent", network);
    }
}
