package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The OS is associating with the network.
 */
public class LinkConnectingEvent extends WifiLinkEvent {
    public LinkConnectingEvent(WiFiNetwork network) {
        super("LinkConnectingEvent", network);
    }
}
