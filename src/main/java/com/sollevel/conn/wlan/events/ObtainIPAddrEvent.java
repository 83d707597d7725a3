package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is up and waits for an IP address.
 */
public class ObtainIPAddrEvent extends WifiLinkEvent {
    public ObtainIPAddrEvent(WiFiNetwork network) {
        super("ObtainIPAddrEvent", network);
    }
}
