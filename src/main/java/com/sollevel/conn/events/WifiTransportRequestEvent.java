/*
 * Builds an event named "WifiTransportRequestEvent" whose WifiTransportRequestPayload holds only
 * the connection mode and the Wi-Fi network being requested.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.WifiTransportRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Asks for the Wi-Fi network as the process' transport.
 */
public class WifiTransportRequestEvent extends ConnectivityEvent {
    public WifiTransportRequestEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("WifiTransportRequestEvent");
        mPayload = new WifiTransportRequestPayload(connectionMode, network);
    }
}
