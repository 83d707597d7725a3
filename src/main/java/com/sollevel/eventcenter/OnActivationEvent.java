package com.sollevel.eventcenter;

/**
 * Sent when the SDK has been activated (provisioned).
 */
public class OnActivationEvent extends OMEvent {

    @Override
    protected void dispatchSelf(BaseEventListener listener) {
        listener.receive(this);
    }
}
