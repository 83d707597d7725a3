/*
 * Reports whether a connection attempt succeeded, along with the SSID, a profile id and the
 * location as latitude and longitude strings. Every field is final and is set only in the
 * constructor.
 */
package com.sollevel.events;

/**
 * This event carries the outcome of a connection attempt.
 */
public class OMOnNetEvent extends OMConnectionAnalyticsBaseEvent {
    private final boolean mIsSuccess;
    private final String mSsid;
    private final String mLatitude;
    private final String mLongitude;
    private final String mProfileId;

    /**
     * The success flag comes first. The four String arguments follow in the order ssid, latitude,
     * longitude, profileId.
     */
    public OMOnNetEvent(boolean success, String ssid, String latitude, String longitude, String profileId) {
        mIsSuccess = success;
        mSsid = ssid;
        mLatitude = latitude;
        mLongitude = longitude;
        mProfileId = profileId;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
