package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;

/**
 * The link is down. The disconnect has been passed on, so the machine goes back to idle.
 */
public class LinkDisconnectedState extends AbstractState {
    public LinkDisconnectedState(StateMachine owner) {
        super("LinkDisconnectedState", owner);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        WifiLinkPayload payload = (WifiLinkPayload) getPayload();
        postEvent(new LinkDisconnectDoneEvent(payload != null ? payload.getWifiNetwork() : null));
    }
}
