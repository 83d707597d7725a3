/*
 * Parses a profile held in a string into ConnectionsProfilerXml, builds a
 * ConnectionQualityEvaluator from it, and asks for the quality type of SMCSpeedTestStats. Each
 * stats object is filled with download, upload, round-trip and loss figures converted to the
 * stored units.
 */
package com.fendatro.smartconnect.connection.speedtest;

import static org.junit.Assert.assertEquals;

import com.sollevel.data.ConnectionsProfilerXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The grade of a speed test result, from a profile with four weighted parameters and four ranges.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionQualityEvaluatorTest {

    /**
     * The weights add up to 100 (40 + 20 + 30 + 10). The grade rows are not sorted by threshold;
     * DOWNLOAD, for example, lists 0, 10, 2. For LATENCY and PACKETLOSS, a higher threshold
     * carries a lower score.
     */
    private static final String PROFILE =
            "<ConnectionsProfiler><ProfilerProperties><Quality>"
            + "<Range>"
            + "<Value Type=\"Excellent\" MinScore=\"80\"/>"
            + "<Value Type=\"Good\" MinScore=\"60\"/>"
            + "<Value Type=\"Fair\" MinScore=\"40\"/>"
            + "<Value Type=\"Poor\" MinScore=\"0\"/>"
            + "</Range>"
            + "<Params>"
            + "<Param Type=\"DOWNLOAD\" Weight=\"40\"><Grades>"
            + "<Grade MinThreshold=\"0\" Score=\"0\" Unit=\"MEGABITSPERSECOND\"/>"
            + "<Grade MinThreshold=\"10\" Score=\"100\" Unit=\"MEGABITSPERSECOND\"/>"
            + "<Grade MinThreshold=\"2\" Score=\"60\" Unit=\"MEGABITSPERSECOND\"/>"
            + "</Grades></Param>"
            + "<Param Type=\"UPLOAD\" Weight=\"20\"><Grades>"
            + "<Grade MinThreshold=\"5\" Score=\"100\" Unit=\"MEGABITSPERSECOND\"/>"
            + "<Grade MinThreshold=\"0\" Score=\"0\" Unit=\"MEGABITSPERSECOND\"/>"
            + "</Grades></Param>"
            + "<Param Type=\"LATENCY\" Weight=\"30\"><Grades>"
            + "<Grade MinThreshold=\"300\" Score=\"0\" Unit=\"ms\"/>"
            + "<Grade MinThreshold=\"100\" Score=\"60\" Unit=\"ms\"/>"
            + "<Grade MinThreshold=\"0\" Score=\"100\" Unit=\"ms\"/>"
            + "</Grades></Param>"
            + "<Param Type=\"PACKETLOSS\" Weight=\"10\"><Grades>"
            + "<Grade MinThreshold=\"10\" Score=\"0\" Unit=\"PERCENT\"/>"
            + "<Grade MinThreshold=\"0\" Score=\"100\" Unit=\"PERCENT\"/>"
            + "</Grades></Param>"
            + "</Params>"
            + "</Quality></ProfilerProperties></ConnectionsProfiler>";

    /** 1 Mbps in the bytes per second that SMCSpeedTestStats stores. */
    private static final double MBPS = 1024 * 128;

    /**
     * Each call parses the profile again and builds a new evaluator, so tests share no state.
     */
    private ConnectionQualityEvaluator evaluator() throws Exception {
        ConnectionsProfilerXml profile = new ConnectionsProfilerXml();
        profile.readXML(new ByteArrayInputStream(PROFILE.getBytes(StandardCharsets.UTF_8)));
        return new ConnectionQualityEvaluator(profile);
    }

    /**
     * Rates are multiplied by MBPS = 1024 * 128 = 131072, so 20 Mbps is stored as 2621440. The
     * round-trip time and loss are stored as given.
     */
    private SMCSpeedTestStats result(double downloadMbps, double uploadMbps, float rttMs, int lossPercent) {
        SMCSpeedTestStats stats = new SMCSpeedTestStats("com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED");
        stats.averageDownloadRate = downloadMbps * MBPS;
        stats.averageUploadRate = uploadMbps * MBPS;
        stats.averageRttTime = rttMs;
        stats.packetLossPercentage = lossPercent;
        return stats;
    }

    @Test
    public void fastResultIsExcellent() throws Exception {
        // By the profile: 20 Mbps down is at least 10 and scores 100; 8 Mbps up is at least 5 and
        // scores 100; 20 ms latency is below 100 and scores 100; 0% loss scores 100. The weighted
        // score is 100, which reaches Excellent's minimum of 80.
        assertEquals(SMCSpeedTestStats.SPEED_QUALITY.EXCELLENT,
                evaluator().getQualityType(result(20, 8, 20f, 0)));
    }

    /**
     * A download below 2 Mbps scores 0 of its weight 40, so the weighted score is 60: the "Good"
     * range, which the evaluator reports one step down as VERY_GOOD.
     */
    @Test
    public void slowDownloadLowersTheGradeByItsWeight() throws Exception {
        // Traced: 0 × 40 + 100 × 20 + 100 × 30 + 100 × 10 = 6000, and 6000 / 100 = 60, which sits
        // below Excellent's 80 and at Good's 60.
        assertEquals(SMCSpeedTestStats.SPEED_QUALITY.VERY_GOOD,
                evaluator().getQualityType(result(1, 8, 20f, 0)));
    }
}
