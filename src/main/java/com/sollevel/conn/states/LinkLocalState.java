package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;

/**
 * The network gave only a link-local address; the connection waits for a disconnect or a new request.
 */
public class LinkLocalState extends ConnectionState {
    public LinkLocalState(ConnectionManagerSM sm) {
        super("LinkLocalState", sm);
    }
}
