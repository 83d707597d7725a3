package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * No IP address could be obtained on the link.
 */
public class LinkIPFailedEvent extends WifiLinkEvent {
    public LinkIPFailedEvent(WiFiNetwork network) {
        super("LinkIPFailedEvent", network);
    }
}
