/*
 * Base event type; getName gives the concrete subclass's qualified name.
 */
package com.sollevel.eventcenter;

public abstract class OMEvent {

    abstract protected void dispatchSelf(BaseEventListener listener);

    String getName() {
        return this.getClass().getName();
    }
}
