/*
 * Receives provision events through EventCenter and forwards each non-null one to a single
 * callback, set by register and cleared by unregister.
 */
package com.sollevel.receiver;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProvisionEvent;

public class ProvisionReceiver extends OMEventReceiver<OMProvisionEvent> {

    public interface Callback {
        void onProvisionCallback(OMProvisionEvent event);
    }

    private Callback mCallback;

    public ProvisionReceiver() {
    }

    public void register(Callback callback) {
        // A null callback is ignored, so no subscription is made.
        if(callback != null) {
            mCallback = callback;
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, this);
        }
    }

    public void unregister() {
        mCallback = null;
        EventCenter.getInstance().unsubscribe(this);
    }

    @Override
    public void onEvent(OMProvisionEvent event) {
        // Null events, and events that arrive after unregister, are dropped.
        if (event != null && mCallback != null) {
            mCallback.onProvisionCallback(event);
        }
    }
}
