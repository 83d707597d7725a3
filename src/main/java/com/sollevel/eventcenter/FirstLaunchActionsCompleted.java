package com.sollevel.eventcenter;

/**
 * Sent when the actions of the application's first launch are done.
 */
public class FirstLaunchActionsCompleted extends OMEvent {

    @Override
    protected void dispatchSelf(BaseEventListener listener) {
        listener.receive(this);
    }
}
