package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link's disconnect is handled; the Wi-Fi state machine returns to idle.
 */
public class LinkDisconnectDoneEvent extends WifiLinkEvent {
    public LinkDisconnectDoneEvent(WiFiNetwork network) {
        super("LinkDisconnectDoneEvent", network);
    }
}
