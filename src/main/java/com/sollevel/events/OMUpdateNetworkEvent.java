package com.sollevel.events;

/**
 * Reports how an update of the network directory went.
 */
public class OMUpdateNetworkEvent extends OMProfileChangeEvent {

    public enum UpdateState {
        AVAILABLE,
        NOT_AVAILABLE,
        SUCCESS,
        FAILED
    }

    private final UpdateState mUpdateState;

    public OMUpdateNetworkEvent(UpdateState state) {
        mUpdateState = state;
    }

    public UpdateState getUpdateState() {
        return mUpdateState;
    }
}
