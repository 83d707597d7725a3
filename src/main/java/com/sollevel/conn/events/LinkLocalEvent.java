/*
 * Carries only a plain ConnectivityPayload of connection mode and network, with no address or DHCP
 * details.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The network gave only a link-local address.
 */
public class LinkLocalEvent extends ConnectivityEvent {
    public LinkLocalEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("LinkLocalEvent");
        mPayload = new ConnectivityPayload(connectionMode, network);
    }
}
