/*
 * Converts the speed-test library's stats into an immutable, parcelable snapshot. The library's
 * action string is mapped to one of four phases, and its quality rating to the app's SpeedQuality.
 * from uses live rates for the phase currently being measured and averages for the other phases.
 * Values are stored by $AutoValue_SpeedTestData.
 */
package com.weldezo.model;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

import java.util.HashMap;
import java.util.Map;

@AutoValue
public abstract class SpeedTestData implements Parcelable {
    public enum State {
        LATENCY, DOWNLOAD, UPLOAD, FINISHED
    }

    /**
     * Action strings not in this map, including the connection-failure action, fall back to
     * LATENCY in from.
     */
    private static Map<String, State> stateByAction = new HashMap<String, State>() {{
        put("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED", State.LATENCY);
        put("com.iPass.OpenMobile.LATENCY_TEST_STARTED", State.LATENCY);
        put("com.iPass.OpenMobile.LATENCY_UPDATE", State.LATENCY);
        put("com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED", State.DOWNLOAD);
        put("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED", State.DOWNLOAD);
        put("com.iPass.OpenMobile.DOWNLOAD_STATISTICS", State.DOWNLOAD);
        put("com.iPass.OpenMobile.UPLOAD_TEST_STARTED", State.UPLOAD);
        put("com.iPass.OpenMobile.UPLOAD_STATISTICS", State.UPLOAD);
        put("com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED", State.FINISHED);
    }};

    /**
     * The library's FAIR rating and any rating not listed both map to EMAIL.
     */
    private static SpeedQuality speedQualityOf(final SMCSpeedTestStats.SPEED_QUALITY speedQuality) {
        switch (speedQuality) {
            case EXCELLENT:
                return SpeedQuality.VIDEO;
            case VERY_GOOD:
                return SpeedQuality.VOICE;
            case GOOD:
                return SpeedQuality.WEB;
            case FAIR:
                return SpeedQuality.EMAIL;
            default:
                return SpeedQuality.EMAIL;

        }
    }

    /**
     * For a DOWNLOAD action, downloadRate is the live rate while uploadRate is the average and
     * latency the average RTT. During LATENCY, latency takes the live update value instead.
     */
    public static SpeedTestData from(SMCSpeedTestStats stats) {
        final State mappedState = stateByAction.get(stats.getState());
        // Keeps the state non-null, which the value class's constructor requires.
        final State state = mappedState == null ? State.LATENCY : mappedState;

        final float latencyUpdate = stats.getLatencyUpdate();
        final float latency = state == State.LATENCY ? latencyUpdate : stats.getAverageRttTime();
        final double downloadRate = state == State.DOWNLOAD ? stats.getDownloadRate() : stats.getAverageDownloadRate();
        final double uploadRate = state == State.UPLOAD ? stats.getUploadRate() : stats.getAverageUploadRate();

        return new AutoValue_SpeedTestData(
                latency,
                stats.getPacketLossPercentage(),
                downloadRate,
                uploadRate,
                state,
                speedQualityOf(stats.getSpeedQuality()));
    }

    public abstract float latency();

    public abstract int packetLossPercentage();

    public abstract double downloadRate();

    public abstract double uploadRate();

    public abstract State state();

    public abstract SpeedQuality speedQuality();
}
