/*
 * Records an ADD or REMOVE false-positive action for a network, identified by SSID and MAC
 * address. It also holds a profile id and a latitude and longitude kept as strings. Every field is
 * final, so the event cannot change after it is built.
 */
package com.sollevel.events;

public class OMFalsePositiveActionEvent extends OMConnectionAnalyticsBaseEvent {
    private final FalsePositiveAction mAction;
    private final String mSsid;
    private final String mMacAddress;
    private final String mProfileId;
    private final String mLat;
    private final String mLon;

    public OMFalsePositiveActionEvent(FalsePositiveAction action, String ssid, String macAddress, String profileId, String lat, String lon) {
        mAction = action;
        mSsid = ssid;
        mMacAddress = macAddress;
        mProfileId = profileId;
        mLat = lat;
        mLon = lon;
    }

    public FalsePositiveAction getAction() {
        return mAction;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLon() {
        return mLon;
    }

    /**
     * The only two actions this event can report.
     */
    public enum FalsePositiveAction {
        ADD, REMOVE
    }
}
