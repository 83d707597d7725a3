/*
 * Adds a hook for registering receivers; start runs the parent's start first, so the handler
 * exists before any subscription delivers.
 */
package com.sollevel.analytics;

import com.sollevel.events.OMEvent;

public abstract class TrackerService extends TrackerHandlerThread {
	
	
	public TrackerService(String tag) {
		super(tag);
	}

    protected abstract void onEvent(OMEvent event);

	protected abstract void registerReceivers();
	
	public void start()
    {
        super.start();
        this.registerReceivers();
    }
}
