package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The Wi-Fi network is to be requested as the process' transport.
 */
public class WifiTransportRequestPayload extends ConnectivityPayload {
    public WifiTransportRequestPayload(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super(connectionMode, network);
    }
}
