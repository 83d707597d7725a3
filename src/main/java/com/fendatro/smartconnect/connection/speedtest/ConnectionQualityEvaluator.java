package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.data.ConnectionsProfilerXml;
import com.sollevel.data.Grade;
import com.sollevel.data.Param;
import com.sollevel.data.Range;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.Collections;

// @formatter:off
/**
 * Evaluates the connection quality of the wifi network, i.e. EXCELLENT, GOOD
 * or FAIR. Each parameter like download rate, upload rate, latency and packet
 * loss has certain weightage. The parameters are divided into several grades.
 * The weighted score is calculated
 * based on the parameter weightage and grade score. Based on the different
 * ranges configuration, the network quality is determined.
 */
//@formatter:on
public class ConnectionQualityEvaluator {

    private static String logTag = "OM.ConnectionQualityEvaluate";
    private ConnectionsProfilerXml profile;

    public ConnectionQualityEvaluator(ConnectionsProfilerXml profile) {

        this.profile = profile;
    }

    /**
     * Computes the connection quality score.
     *
     * @param stats - the speed test result.
     * @return
     */
    private int computeScore(SMCSpeedTestStats stats) {
        int qualityScore = 0;
        if (null == stats) {
            Log.e(logTag, "stats instance is null");
            return qualityScore;
        }
        // convert rate from bits per sec to bytes per sec
        double averageDownloadRate = stats.getAverageDownloadRate() * 0.125;
        double averageUploadRate = stats.getAverageUploadRate() * 0.125;
        float averageRttTime = stats.getAverageRttTime();
        int packetLossPercentage = stats.getPacketLossPercentage();

        Param.QosParamType paramType = Param.QosParamType.DOWNLOAD;
        float downloadRateScore = getWeightedScore(paramType , averageDownloadRate);
        paramType = Param.QosParamType.UPLOAD;
        float uploadRateScore = getWeightedScore(paramType, averageUploadRate);

        paramType = Param.QosParamType.LATENCY;
        // Latency and packet loss pass through in their own units and are compared to thresholds
        // as stored.
        float rttScore = getWeightedScore(paramType, averageRttTime);

        paramType = Param.QosParamType.PACKETLOSS;
        float lossScore = getWeightedScore(paramType, packetLossPercentage);

        // If all four weights are 0, every weighted score is 0 too; 0/0 is NaN and the cast yields
        // 0.
        qualityScore = (int) ((downloadRateScore + uploadRateScore +  rttScore + lossScore)
                / (getWeight(Param.QosParamType.DOWNLOAD) + getWeight(Param.QosParamType.LATENCY)
                + getWeight(Param.QosParamType.UPLOAD) + getWeight(Param.QosParamType.PACKETLOSS)));

        return qualityScore;
    }

    /**
     * gets the parameter grade score.
     *
     * @param paramType -parameter type (download/upload/packetloss/jitter/latency)
     * @param speed - parameter value
     * @return
     */
    private int getGradeScore(Param.QosParamType paramType, double speed) {
        int score = 0;
        ArrayList<Grade> gradeList = profile.getParameter(paramType).getGradeList();
        // Sort the grade list for download/upload in descending order
        if (paramType == Param.QosParamType.DOWNLOAD || paramType == Param.QosParamType.UPLOAD) {
            Collections.sort(gradeList, Collections.reverseOrder());
        }

        for (int i = 0; i < gradeList.size(); i++) {
            Grade grade = gradeList.get(i);
            ConnectionsProfilerXml.QosUnit unit = grade.getUnit();          //get parameter grade unit
            float gradeThreshold = grade.getMinThreshold();         	    // get parameter grade value

            // Each grade has the threshold value, if the test result value is greater than threshold
            // then that score is selected.

            // convert download/upload value to bytes per second for comparison with the threshold
            if (unit == ConnectionsProfilerXml.QosUnit.MEGABITSPERSEC) { // convert Mbps to bytes per sec
                // 1024 * 128 = 131072 bytes per second per Mbps, so a 2 Mbps threshold becomes
                // 262144.
                gradeThreshold =  1024 * 128 * gradeThreshold;  // convert mega bits to bytes
            }
            // A value exactly at a threshold earns that grade.
            if (speed >= gradeThreshold) {
                score = grade.getMinScore();
                break;
            }
        }
        Log.i(logTag, paramType.toString(), "Score:", Long.toString(score));
        return score;
    }

    /**
     * Calculates the weighted score of the parameters.
     *
     * @param paramType -parameter type (download/upload/packetloss/jitter/latency)
     * @param value - parameter value
     * @return
     */
    private float getWeightedScore(Param.QosParamType paramType, double value) {
        // Example: grade score 80 with weight 40 gives 3200.
        int score = getGradeScore(paramType, value);
        float weightedScore = profile.getParameter(paramType)
                .getWeight() * score;
        Log.d(logTag, paramType.toString(), "weight score: ",
                Float.toString(weightedScore));
        return weightedScore;
    }

    /**
     * Gets the quality type of the underlying connection.
     *
     * @param stats - the speed test result.
     * @return
     */
    public SMCSpeedTestStats.SPEED_QUALITY getQualityType(SMCSpeedTestStats stats) {
        int qualityScore = computeScore(stats);
        String qualityName;
        ArrayList<Range> rangeList = profile.getQualityProfile().getRangeList();

        Collections.sort(rangeList, Collections.reverseOrder());
        // default is the lowest range in the list
        qualityName = rangeList.get(rangeList.size() - 1).getRangeValue();

        for (int i = 0; i < rangeList.size(); i++) {
            int score = rangeList.get(i).getMinimumScore();
            if (qualityScore >= score) {
                qualityName = rangeList.get(i).getRangeValue();
                break;
            }
        }
        Log.i(logTag, "connection quality:", qualityName);

        // Names match ignoring case and map one step down: "Good" gives VERY_GOOD, "Fair" gives
        // GOOD, and any other name gives FAIR.
        if (qualityName.equalsIgnoreCase("Excellent"))
            return SMCSpeedTestStats.SPEED_QUALITY.EXCELLENT;
        else if (qualityName.equalsIgnoreCase("Good"))
            return SMCSpeedTestStats.SPEED_QUALITY.VERY_GOOD;
        else if (qualityName.equalsIgnoreCase("Fair"))
            return SMCSpeedTestStats.SPEED_QUALITY.GOOD;
        else
            return SMCSpeedTestStats.SPEED_QUALITY.FAIR;
    }

    /**
     * Gets the weight of the parameter type.
     *
     * @param paramType - parameter type (download/upload/packetloss/jitter/latency)
     * @return
     */
    public float getWeight(Param.QosParamType paramType) {
        return profile.getParameter(paramType).getWeight();
    }
}
