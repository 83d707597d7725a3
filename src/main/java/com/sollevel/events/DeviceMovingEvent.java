package com.sollevel.events;

/**
 * Tells whether the device has started or stopped moving.
 */
public class DeviceMovingEvent extends OMEvent {

    private final boolean mIsMoving;

    public DeviceMovingEvent(boolean isMoving) {
        mIsMoving = isMoving;
    }

    public boolean isMoving() {
        return mIsMoving;
    }
}
