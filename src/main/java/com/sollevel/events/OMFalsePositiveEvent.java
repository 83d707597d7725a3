package com.sollevel.events;

/**
 * This event carries information on a false positive AP.
 *
 */
public class OMFalsePositiveEvent extends OMEvent {
    String mSsid;
    String mBssid;

    /**
     * Both values are stored as passed, with no null or format check.
     */
    public OMFalsePositiveEvent(String ssid, String bssid ) {
        mSsid = ssid;
        mBssid = bssid;
    }

    public String getBssid() {
    	return mBssid;
    }
    
    public String getSsid() {
    	return mSsid;
    }
}
