/*
 * Carries only the connection mode and Wi-Fi network, handing both to the ConnectivityPayload
 * constructor and adding no state of its own.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload used by the WaitForAppForegroundState
 */
public class WaitForAppForegroundPayload extends ConnectivityPayload {
    public WaitForAppForegroundPayload(WiFiNetwork network, EnumConnectionMode connMode) {
        super(connMode, network);
    }
}
