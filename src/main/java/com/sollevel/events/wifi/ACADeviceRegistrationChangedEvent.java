/*
 * Carries one integer device status, fixed in the constructor with no setter, so each status
 * change needs a new event.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

public class ACADeviceRegistrationChangedEvent extends OMEvent {

    private int mDeviceStatus;

    public ACADeviceRegistrationChangedEvent(int deviceStatus) {
        super();
        mDeviceStatus = deviceStatus;
    }

    public int getDeviceStatus() {
        return mDeviceStatus;
    }
}
