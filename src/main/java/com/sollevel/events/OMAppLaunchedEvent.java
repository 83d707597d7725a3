/*
 * Immutable record of one app launch: the launch type, the client, profile and install ids, the
 * app's activated flag and a last-launch value, all set in the constructor.
 */
package com.sollevel.events;

public class OMAppLaunchedEvent extends OMEvent {
    private final String mLaunchType;
    private final String mClientId;
    private final boolean mAppActivatedState;
    private final String mProfileId;
    private final String mInstallId;
    /**
     * Stored as the long that was passed in; this class applies no unit or clock to it.
     */
    private final long mLastLaunch;

    public OMAppLaunchedEvent(String launchType, String clientId, boolean appActivatedState,
            String profileId, String installId, long lastLaunch) {
        mLaunchType = launchType;
        mClientId = clientId;
        mAppActivatedState = appActivatedState;
        mProfileId = profileId;
        mInstallId = installId;
        mLastLaunch = lastLaunch;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getInstallId() {
        return mInstallId;
    }

    public long getLastLaunch() {
        return mLastLaunch;
    }

    public String getLaunchType() {
        return mLaunchType;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public boolean isAppActivatedState() {
        return mAppActivatedState;
    }

}
