package com.sollevel.conn.wlan.states;

import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;

/**
 * The Wi-Fi state machine's final state.
 */
public class ExitState extends AbstractState {
    public ExitState(StateMachine owner) {
        super("ExitState", owner);
    }
}
