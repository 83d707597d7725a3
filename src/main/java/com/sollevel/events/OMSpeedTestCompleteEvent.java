package com.sollevel.events;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.BaseNetwork;

/**
 * Event sent when a speed test has completed.
 */
public class OMSpeedTestCompleteEvent extends OMEvent {
    private final SMCSpeedTestStats mSMCSpeedTestStats;
    private final ISMCPreferenceProfile.EnumSpeedTestMode mTestMode;
    private final boolean mIsUserTriggered;
    private final BaseNetwork mBaseNetwork;
    private final long mEndTime;
    private final long mStartTime;
    private final int mStatusCode;

    /**
     * Constructor
     *
     * @param stats the speed test stats calculated post the speed test
     * @param isUserTriggered whether the user triggered the test
     * @param testMode the testing mode
     * @param baseNetwork the network being tested
     * @param startTime start time
     * @param endTime end time
     * @param statusCode status code with respect to the speed test progress
     */
    public OMSpeedTestCompleteEvent(SMCSpeedTestStats stats, boolean isUserTriggered,
                                    ISMCPreferenceProfile.EnumSpeedTestMode testMode, BaseNetwork baseNetwork, long startTime,
                                    long endTime, int statusCode) {
        mSMCSpeedTestStats = stats;
        mTestMode = testMode;
        mIsUserTriggered = isUserTriggered;
        mBaseNetwork = baseNetwork;
        mEndTime = endTime;
        mStatusCode = statusCode;
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public boolean getIsUserTriggered() {
        return mIsUserTriggered;
    }

    public BaseNetwork getNetwork() {
        return mBaseNetwork;
    }

    public SMCSpeedTestStats getSMCSpeedTestStats() {
        return mSMCSpeedTestStats;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public ISMCPreferenceProfile.EnumSpeedTestMode getTestMode() {
        return mTestMode;
    }

    /**
     * Test type derived from the test mode.
     * 0 for latency only, 1 for mini test, 2 for any other mode
     *
     * @return test type
     */
    public int getTestType() {
        // Comparison is by identity, so a null mode falls through to 2.
        if (mTestMode == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY) {
            return 0;
        } else if (mTestMode == ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST) {
            // MINI_TEST gives 1.
            return 1;
        } else {
            // Any other mode, or a null mode, gives 2.
            return 2;
        }
    }
}
