package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Carries the new signal level of the current Wi-Fi network.
 */
public class OMWiFiRssiEvent extends OMEvent
{
    private final int mRssi;

    public OMWiFiRssiEvent(int rssi)
    {
        mRssi = rssi;
    }

    public int getRssi() {return mRssi;}
}
