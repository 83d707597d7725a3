package com.sollevel.eventcenter;

/**
 * Listener for the events of one class.
 *
 * @param <T> the event class
 */
public abstract class OMEventListener<T extends OMEvent> extends BaseEventListener {

    public OMEventListener(Class<T> eventClass) {
        super(eventClass);
    }

    public abstract void onEvent(T event);

    @SuppressWarnings("unchecked")
    @Override
    final void receive(OMEvent event) {
        onEvent((T) event);
    }
}
