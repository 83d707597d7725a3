/*
 * Reports a failed authentication for a network; its event name is the class name, without an
 * Event suffix.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link authentication (EAP) failed.
 */
public class LinkAuthenticationFailed extends WifiLinkEvent {
    public LinkAuthenticationFailed(WiFiNetwork network) {
        super("LinkAuthenticationFailed", network);
    }
}
