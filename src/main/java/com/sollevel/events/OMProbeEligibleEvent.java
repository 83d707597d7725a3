package com.sollevel.events;

/**
 * Tells whether the connection manager has entered a state in which Themis probing may run.
 */
public class OMProbeEligibleEvent extends OMEvent {

    private final boolean mIsEntered;

    public OMProbeEligibleEvent(boolean isEntered) {
        mIsEntered = isEntered;
    }

    public boolean isEntered() {
        return mIsEntered;
    }
}
