package com.sollevel.eventcenter;

/**
 * Sent when a connection has been established.
 */
public class OnConnectedEvent extends OMEvent {

    @Override
    protected void dispatchSelf(BaseEventListener listener) {
        listener.receive(this);
    }
}
