package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The link is up and waits for an IP address.
 */
public class ObtainingIPState extends AbstractState {
    public ObtainingIPState(StateMachine owner) {
        super("ObtainingIPState", owner);
    }
}
