package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The OS is associating with the network.
 */
public class LinkConnectingState extends AbstractState {
    public LinkConnectingState(StateMachine owner) {
        super("LinkConnectingState", owner);
    }
}
