package com.sollevel.eventcenter;

/**
 * A listener that EventManager hands events of one class to.
 */
public abstract class BaseEventListener {

    private final Class<? extends OMEvent> mEventClass;

    BaseEventListener(Class<? extends OMEvent> eventClass) {
        mEventClass = eventClass;
    }

    /**
     * Full class name of the events this listener takes, as OMEvent.getName() gives it.
     */
    String getEventName() {
        return mEventClass.getName();
    }

    /**
     * Called by an event's dispatchSelf.
     */
    abstract void receive(OMEvent event);
}
