package com.sollevel.events;

/**
 * Tells whether the user has opted out of analytics.
 */
public class OMAppOptOutEvent extends OMEvent {

    private final boolean mIsOptedOut;

    public OMAppOptOutEvent(boolean isOptedOut) {
        mIsOptedOut = isOptedOut;
    }

    public boolean isOptedOut() {
        return mIsOptedOut;
    }
}
