/*
 * Reports that the link is going down, as a named event whose payload holds the affected network.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is going down.
 */
public class LinkDisconnectingEvent extends WifiLinkEvent {
    public LinkDisconnectingEvent(WiFiNetwork network) {
        super("LinkDisconnectingEvent", network);
    }
}
