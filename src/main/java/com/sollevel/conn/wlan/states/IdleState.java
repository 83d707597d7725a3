package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * No link: the Wi-Fi state machine waits for the next link event.
 */
public class IdleState extends AbstractState {
    public IdleState(StateMachine owner) {
        super("IdleState", owner);
    }
}
