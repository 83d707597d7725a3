package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The association with the network failed.
 */
public class LinkAssociationFailedEvent extends WifiLinkEvent {
    public LinkAssociationFailedEvent(WiFiNetwork network) {
        super("LinkAssociationFailedEvent", network);
    }
}
