/*
 * An immutable cache entry that pairs one test result with the time it was recorded. The result is
 * held as PingStats, and an SMCSpeedTestStats can be stored in the same field. Latency is
 * available for either kind, while download and upload rates are only filled in when full speed
 * test stats were stored.
 */
package com.fendatro.smartconnect;

import com.fendatro.smartconnect.connection.speedtest.PingStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

public class QoECacheEntry
{
	private final long timeStamp;
	/**
	 * Holds either plain ping results or full speed test results, and the getters check which kind
	 * it is.
	 */
	private final PingStats testStats;
	
	/**
	 * create a new cache entry
	 */
	public QoECacheEntry(SMCSpeedTestStats testStats, long timeStamp)
	{
		this.testStats = testStats;
		this.timeStamp = timeStamp;
	}

	public QoECacheEntry(PingStats testStats, long timeStamp)
	{
		this.testStats = testStats;
		this.timeStamp = timeStamp;
	}
	
	public double getDownloadRate()
	{
        // Only full speed test stats carry a download rate.
        if (testStats instanceof SMCSpeedTestStats) {
            return ((SMCSpeedTestStats)testStats).getAverageDownloadRate();
        }	

	    // Ping-only entries report a rate of 0.
	    return 0;
	}

	public float getLatency()
	{
		// Latency comes from PingStats, so it works for both kinds of entry.
		return testStats.getLatency();
	}

	public PingStats getTestStats()
    {
        return testStats;
    }

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public double getUploadRate()
	{
        // Uses the same type check as getDownloadRate, so ping-only entries report 0.
        if (testStats instanceof SMCSpeedTestStats) {
            return ((SMCSpeedTestStats)testStats).getAverageUploadRate();
        }   
	    return 0;
	}
}
