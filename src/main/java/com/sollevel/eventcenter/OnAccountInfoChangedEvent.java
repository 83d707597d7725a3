package com.sollevel.eventcenter;

/**
 * Sent when the user's account information has changed.
 */
public class OnAccountInfoChangedEvent extends OMEvent {

    @Override
    protected void dispatchSelf(BaseEventListener listener) {
        listener.receive(this);
    }
}
