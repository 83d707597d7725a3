package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;

/**
 * The connection manager's final state.
 */
public class ExitState extends ConnectionState {
    public ExitState(ConnectionManagerSM sm) {
        super("ExitState", sm);
    }
}
