/*
 * Profile-change event that reports the outcome of replacing the profile as one of two states,
 * ABORTED or COMPLETE, fixed when the event is built.
 */
package com.sollevel.events;

/**
 * Reports how replacing the profile went.
 */
public class OMReplaceProfileEvent extends OMProfileChangeEvent {

    public enum ReplaceProfileState {
        ABORTED,
        COMPLETE
    }

    private final ReplaceProfileState mReplaceProfileState;

    public OMReplaceProfileEvent(ReplaceProfileState state) {
        mReplaceProfileState = state;
    }

    public ReplaceProfileState getReplaceProfileState() {
        return mReplaceProfileState;
    }
}
