package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The SDK asked the OS to join a network.
 */
public class LinkInitiatedState extends AbstractState {
    public LinkInitiatedState(StateMachine owner) {
        super("LinkInitiatedState", owner);
    }
}
