package com.sollevel.events;

/**
 * Tells that the user has marked a network as preferred, or unmarked it.
 */
public class OMPreferredNetworkEvent extends OMEvent {

    private final String mSsid;
    private final boolean mIsPreferred;

    public OMPreferredNetworkEvent(String ssid, boolean isPreferred) {
        mSsid = ssid;
        mIsPreferred = isPreferred;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isPreferred() {
        return mIsPreferred;
    }
}
