package com.sollevel.events;

/**
 * An OMEvent that indicates an update to the exclusive flag of a wifi network profile
 */
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent {
    private String mSsid;
    private boolean mIsExclusiveOn;

    /**
     * Both values can still be changed through the setters after construction, so readers see
     * whatever was last set.
     */
    public OMWiFiNetworkExclusiveChangeEvent(String ssid, boolean onOff){
        super();
        mSsid = ssid;
        mIsExclusiveOn = onOff;

    }
    public String getSsid() {return mSsid;}
    public boolean isExclusiveOn() {return mIsExclusiveOn;}

    public void setExclusiveOn(boolean isExclusiveOn) {
        this.mIsExclusiveOn = isExclusiveOn;
    }

    public void setSsid(String ssid) {
        this.mSsid = ssid;
    }
}
