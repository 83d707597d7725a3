package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;

/**
 * No connection: the connection manager waits for a request or a link event.
 */
public class IdleState extends ConnectionState {
    public IdleState(ConnectionManagerSM sm) {
        super("IdleState", sm);
    }
}
