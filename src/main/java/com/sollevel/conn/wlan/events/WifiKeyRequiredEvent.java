package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The network needs a key that is not known.
 */
public class WifiKeyRequiredEvent extends WifiLinkEvent {
    public WifiKeyRequiredEvent(WiFiNetwork network) {
        super("WifiKeyRequiredEvent", network);
    }
}
