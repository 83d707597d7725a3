package com.sollevel.usageV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

/**
 * Common class to handle the case of Cellular and Wi-Fi usages
 * 
 * Source External to this class {@link NetworkStats} and {@link TrafficStats}
 * Internal internal file located in /sys/class/net
 *
 */
class UsageCounter implements Serializable
{
	/**
	 * DEFAULT means no source has been read yet. The subclasses refresh only on the other values.
	 */
	enum Source {
		DEFAULT,		// Data values are not set
		NETWORK_STATS,
		INTERNAL_FILE,
		TRAFFIC_STATS
	}

	private long mEndTimeStamp;
	private long mBytesRx;			// Accumulated RX bytes from the given source
	private long mBytesTx;			// Accumulated TX bytes from the given source
	private long mLastBytesRxCounter;
	private long mLastBytesTxCounter;
	private long mStartTimeStamp;
	Source mSource = Source.DEFAULT;

	/**
	 * Constructor for differential usage calculation
	 * 
	 */
	public UsageCounter() {
		mBytesRx = 0;
		mBytesTx = 0;
		// -1 marks that there is no baseline yet. updateUsages adds nothing until a positive
		// reading sets one.
		mLastBytesTxCounter = -1;
		mLastBytesRxCounter = -1;
		mStartTimeStamp = System.currentTimeMillis();
	}

	void addBytesRx(long bytesRx) {
		mBytesRx += bytesRx;
	}

	void addBytesTx(long bytesTx) {
		mBytesTx += bytesTx;
	}

	protected long getBytesRx() {
		return mBytesRx;
	}

	protected long getBytesTx() {
		return mBytesTx;
	}

	public long getEndTimeStamp() {
		return mEndTimeStamp;
	}

	public Source getSource() {
		return mSource;
	}

	public long getStartTimeStamp() {
		return mStartTimeStamp;
	}

	protected void reset() {
		// The last counters are kept, so usage after a reset is measured from the last reading.
		mStartTimeStamp = System.currentTimeMillis();
		mBytesTx = 0;
		mBytesRx = 0;
	}

	/**
	 * Read from internal storage (located in /sys/class/net) to provide usages
	 * per interface. Useful for getting data of Wi-Fi and usages of wlan0
	 * interface {@link TrafficStats#getTotalRxBytes()} and
	 * {@link TrafficStats#getTotalTxBytes()}
	 * 
	 * @param pathname - Internal file to read usages from. Example - 
	 * /sys/class/net/wlan0/statistics/rx_bytes
	 * @return long value of the byte counter in the file, or -1 if it cannot be read
	 */
	long updateFromInternalFile(String pathname) {
		File inFile = new File(pathname);
		FileReader inFileReader;
		BufferedReader reader = null;
		long counter = 0;
		try {
			// File contains counter from kernel
			inFileReader = new FileReader(inFile);
			reader = new BufferedReader(inFileReader);

			// readLine returns null for an empty file and parseLong then throws. That gives -1, as
			// a missing or non-numeric file does.
			counter = Long.parseLong(reader.readLine());
			return counter;
		}
		catch (Exception e) {
			counter = -1;
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException ioe) {}
		}

		return counter;
	}

	/**
	 * Initialize the counters
	 */
	protected void updateInitial(long totalBytesTx, long totalBytesRx) {
		mLastBytesTxCounter = totalBytesTx;
		mLastBytesRxCounter = totalBytesRx;
	}

	/**
	 * Update the usages from external sources
	 */
	protected void updateUsages(long updatedBytesTx, long updatedBytesRx) {
		// Keeps track of delta Tx and Rx
		
		// This check of getting a negative value of delta should not happen ideally, but for some reason 
		// if updated counter values is lesser than the previous value of counters for NetworkStatsManager
		// update only last counter and not update usages
		long deltaBytesTx = updatedBytesTx - mLastBytesTxCounter;
		long deltaBytesRx = updatedBytesRx - mLastBytesRxCounter;
		// Both deltas are dropped if either is negative, for example when a since-boot counter
		// restarts. With last Tx 100 and Rx 200, readings of 150 and 260 add 50 and 60; readings
		// of 150 and 180 add nothing.
		if (mLastBytesTxCounter != -1 &&
				mLastBytesRxCounter != -1 && deltaBytesRx >= 0 &&
				deltaBytesTx >= 0) {
			addBytesRx(deltaBytesRx);
			addBytesTx(deltaBytesTx);
		}
		
		// A zero or negative reading keeps the old baseline. Otherwise the baseline moves even
		// when the delta was dropped.
		if (updatedBytesTx > 0 && updatedBytesRx > 0) {
			mLastBytesTxCounter = updatedBytesTx;
			mLastBytesRxCounter = updatedBytesRx;
		}
		mEndTimeStamp = System.currentTimeMillis();
	}
}
