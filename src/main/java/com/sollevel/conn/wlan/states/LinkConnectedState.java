package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The link is up with an IP address.
 */
public class LinkConnectedState extends AbstractState {
    public LinkConnectedState(StateMachine owner) {
        super("LinkConnectedState", owner);
    }
}
