package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the connection manager's events; each subclass sets the payload it carries.
 */
public abstract class ConnectivityEvent extends StateMachineEvent {
    public ConnectivityEvent(String eventName) {
        super(eventName);
    }
}
