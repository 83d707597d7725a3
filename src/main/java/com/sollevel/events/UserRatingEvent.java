/*
 * Carries a user's rating of a network, keyed by SSID and BSSID along with its network type; the
 * values are set once in the constructor and only read afterwards.
 */
package com.sollevel.events;

import com.sollevel.constants.EnumOMNetworkType;

public class UserRatingEvent extends OMEvent {
    private String mSsid;
    private String mBssid;
    private int mRating;
    private EnumOMNetworkType mNetworkType;

    public UserRatingEvent(String ssid, String bssid, int rating, EnumOMNetworkType type) {
        super();
        mSsid = ssid;
        mBssid = bssid;
        // Stored exactly as given, with no range check.
        mRating = rating;
        mNetworkType = type;
    }

    public String getBssid() {
        return mBssid;
    }

    public EnumOMNetworkType getNetworkType() {
        return mNetworkType;
    }

    public int getRating() {
        return mRating;
    }

    public String getSsid() {
        return mSsid;
    }
}
