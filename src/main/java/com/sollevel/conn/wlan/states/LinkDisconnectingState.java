package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;

/**
 * The link is going down. If it is not reported down within the state's timeout, it is taken as down.
 */
public class LinkDisconnectingState extends AbstractState {
    public LinkDisconnectingState(StateMachine owner) {
        super("LinkDisconnectingState", owner);
    }

    @Override
    public void onTimeout() {
        WifiLinkPayload payload = (WifiLinkPayload) getPayload();
        postEvent(new LinkDisconnectedEvent(payload != null ? payload.getWifiNetwork() : null));
    }
}
