package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the Wi-Fi link events that OMWifiManager reports and WifiStateMachine passes on; the
 * payload names the network.
 */
public class WifiLinkEvent extends StateMachineEvent {
    public WifiLinkEvent(String eventName, WiFiNetwork network) {
        super(eventName);
        mPayload = new WifiLinkPayload(network);
    }
}
