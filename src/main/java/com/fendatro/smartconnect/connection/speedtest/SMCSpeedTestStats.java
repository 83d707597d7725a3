package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Speed test results on top of PingStats. Rates are stored in bytes per second and the public rate
 * getters return bits per second.
 */
public class SMCSpeedTestStats extends PingStats
        implements Comparable<SMCSpeedTestStats> {
    private static String logTag = SMCSpeedTestStats.class.getSimpleName();
    protected URL latencyServer;
    protected URL uploadServer;
    protected double downloadRate = 0;
    protected int probeCount = 0;
    protected double averageDownloadRate = 0;
    protected double uploadRate = 0;
    protected int sampleCount = 0;
    protected double averageUploadRate = 0;
    protected long downloadDataBytes = 0;
    protected long downloadStartTime = 0;
    protected long downloadTimeNanos = 0;
    protected long uploadStartTime = 0;
    protected long uploadDataBytes = 0;
    protected long uploadTimeNanos = 0;
    protected SPEED_QUALITY speedQuality = SPEED_QUALITY.FAIR;

    /**
     * Orders by averageRttTime ascending, so a sort puts the lowest latency first. Stats with
     * equal RTT compare as 0 even when equals is false.
     */
    @Override
    public int compareTo(SMCSpeedTestStats o) {
        if (this.equals(o))
            return 0;
        float rtt = this.averageRttTime;
        float otherRtt = o.averageRttTime;
        if (rtt < otherRtt)
            return -1;
        if (rtt > otherRtt)
            return 1;
        return 0;
    }

    SMCSpeedTestStats(String stateName) {
        super(stateName);

        averageDownloadRate = 0;
        averageUploadRate = 0;
        downloadRate = 0;
        uploadRate = 0;
        sampleCount = 0;
        probeCount = 0;
        downloadDataBytes = 0;
        downloadTimeNanos = 0;
        uploadDataBytes = 0;
        uploadTimeNanos = 0;
    }

    public enum SPEED_QUALITY {
        FAIR, GOOD, VERY_GOOD, EXCELLENT
    }

    /**
     * Gets the average download rate
     *
     * @return {@link #averageDownloadRate} converted to bits per sec
     */
    public double getAverageDownloadRate() {
        // Stored value is bytes per second; for example, 125000 B/s returns 1000000 bits per
        // second.
        return averageDownloadRate * 8;
    }

    /**
     * Gets the average upload rate
     *
     * @return {@link #averageUploadRate} converted to bits per sec
     */
    public double getAverageUploadRate() {
        return averageUploadRate * 8;
    }

    public long getDownloadDataBytes() {
        return downloadDataBytes;
    }

    /**
     * @return {@link #downloadRate} converted to bits per sec
     */
    public double getDownloadRate() {
        return downloadRate * 8;
    }

    /**
     * Gets time taken for speed test.
     *
     * @return download time in milliseconds.
     */
    public long getDownloadTimeTaken() {
        // Truncates toward zero, so 1999999 ns returns 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(downloadTimeNanos);
    }

    /**
     * Gets the latency server associated with these test results
     *
     * @return the server URL
     */
    public URL getLatencyServer() {
        return latencyServer;
    }

    public SPEED_QUALITY getSpeedQuality() {
        return speedQuality;
    }

    /**
     * Gets the state name given to these test results
     *
     * @return the state name
     */
    @Override
    public String getState() {
        return state;
    }

    public long getUploadDataBytes() {
        return uploadDataBytes;
    }

    /**
     * @return {@link #uploadRate} converted to bits per sec
     */
    public double getUploadRate() {
        return uploadRate * 8;
    }

    /**
     * Gets time taken for upload test
     *
     * @return upload test completion time in milliseconds
     */
    public long getUploadTimeTaken() {
        return TimeUnit.NANOSECONDS.toMillis(uploadTimeNanos);
    }

    /**
     * Builds a one-line summary. Any exception while formatting is logged and an empty string is
     * returned. The data byte counts are multiplied by 8, so they print in bits.
     */
    @Override
    public String toString() {
        URL url;
        String output = "";
        try {
            url = getLatencyServer();
            output = "--- "
                    + (null != url ? StringUtil.null2Empty(url.getHost()) : "")
                    + " statistics --- "
                    + Integer.toString(packetCount)
                    + " packets transmitted, "
                    + Integer.toString(successCount)
                    + " packets received, "
                    + Integer.toString(packetLossPercentage)
                    + "% packet loss, time "
                    + Integer.toString(timeoutCount)
                    + "ms round-trip Time(RTT): min/avg/max "
                    + Float.toString(latency)
                    + "/"
                    + Float.toString(averageRttTime)
                    + "/"
                    + Float.toString(jitter)
                    + " download/upload rate: "
                    + Double.toString(averageDownloadRate * 8)
                    + "/"
                    + Double.toString(averageUploadRate * 8)
                    + " download/upload data"
                    + Long.toString(downloadDataBytes * 8)
                    + "/"
                    + Long.toString(uploadDataBytes * 8);
        } catch(Exception e) {
            Log.e(logTag, "Exception: ", e.getMessage());
        }
        return output;
    }
}
