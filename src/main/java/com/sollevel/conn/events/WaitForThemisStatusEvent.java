package com.sollevel.conn.events;

import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Waits for the Themis status of the network before logging in.
 */
public class WaitForThemisStatusEvent extends ConnectivityEvent {
    public WaitForThemisStatusEvent(EnumConnectionMode connectionMode, WiFiNetwork network, AmIOnResult amIOnResult) {
        super("WaitForThemisStatusEvent");
        mPayload = new LoginPayload(connectionMode, network, amIOnResult);
    }
}
