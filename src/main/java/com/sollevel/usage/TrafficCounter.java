/*
 * Turns a series of cumulative tx/rx counter readings into per-connection byte totals kept in the
 * inherited DataUsage counts, and holds signal data shown as percentages. updateCounters adds the
 * difference from the last reading. resetCounters starts a new connection with a fresh baseline
 * and a higher connection id, and setLastCounters sets the baseline directly.
 */
package com.sollevel.usage;

import com.sollevel.util.Log;

public class TrafficCounter extends DataUsage {

	public static String TAG = "OM.TrafficCounter";
	public static String MOBILE_DATA = "Mobile Data";
	public static String TYPE_WIFI = "WiFi";
	public static String TYPE_MDS = "MDS";
	public static final int UNKNOWN_SIGNAL = 99;
	private String mNetworkType;
	private String mNetworkName;
	private long mLastBytesTxCounter;
	private long mLastBytesRxCounter;
	private int mSignalStrength;
	private int mSignalLevel;
	private int mConnectionId;
	
	public TrafficCounter(String networkType, String networkName) {
		// -1 marks that no baseline reading exists yet, so the next updateCounters only records
		// one.
		mLastBytesTxCounter = -1;
		mLastBytesRxCounter = -1;
		mSignalStrength = -200;
		mSignalLevel = UNKNOWN_SIGNAL;
		mConnectionId = 0;
		mNetworkName = "";
		mNetworkType = "";
		mNetworkType = networkType;
		mNetworkName = networkName;
	}

	public int getConnectionId() {
		return mConnectionId;
	}
	public int getMdsSignalPercentage() {
		if (mSignalLevel != UNKNOWN_SIGNAL) {
			// A known level becomes dBm as level*2-113 and overwrites any strength set directly;
			// level 15 gives -83.
			mSignalStrength = (mSignalLevel * 2) - 113;
		}
		if (mSignalStrength <= -113) {
			return 0;
		} else if (mSignalStrength >= -51) {
			return 100;
		} else {
			// Maps -113..-51 dBm onto 0..100 with integer division, so -83 gives 100*30/62 = 48.
			return (100 * (mSignalStrength - -113))/(-51 - -113);
		}
	}
	public String getNetworkName() {
		return mNetworkName;
	}

	public String getNetworkType() {
		return mNetworkType;
	}
	public int getSignalStrength() {
		if (mSignalLevel != UNKNOWN_SIGNAL) {
			mSignalStrength = (mSignalLevel * 2) - 113;
		}
		return mSignalStrength;
	}
	
	public int getWiFiSignalPercentage() {
		int percentage = 0;
		int signal = mSignalStrength;
		if (signal > -100) {
			// Example: -70 gives 60 and -40 gives 120, capped to 100; -100 or below gives 0 and is
			// logged.
			percentage = (signal + 100) * 2;
			if (percentage > 100) {
				percentage = 100;
			}
		} else {
			Log.i(TAG, "invalid signal: " + mSignalStrength);
		}
		return percentage;
	}
	
	public void resetCounters(String networkName) {
		reset();
		mNetworkName = networkName;
		mLastBytesTxCounter = -1;
		mLastBytesRxCounter = -1;
		// Each reset raises the id, which tells successive connections apart.
		mConnectionId++;
	}
	
	public void setLastCounters(DataUsage dataUsage) {
		mLastBytesTxCounter = dataUsage.getBytesTx();
		mLastBytesRxCounter = dataUsage.getBytesRx();
		Log.v(TAG, 	String.format("setLastCounters: tx/rx %d/%d", mLastBytesTxCounter, mLastBytesRxCounter));
	}
	
	public void setNewConnection(TrafficCounter copy) {
		set(copy);
		mConnectionId = copy.mConnectionId;
	}
	
	public void setSignalLevel(int level) {
		mSignalLevel = level;
	}
	
	public void setSignalStrength(int strength) {
		mSignalStrength = strength;
	}
	
	/**
	 * Updates counters with io byte counts from usage
	 * @param usage
	 */
	public void updateCounters(DataUsage usage) {
		long txCounter = usage.getBytesTx();
		long rxCounter = usage.getBytesRx();
		// check for resets / wraps / negatives
		if (mLastBytesTxCounter != -1) {
			long bytesTxInterval = txCounter - mLastBytesTxCounter; 
			long bytesRxInterval = rxCounter - mLastBytesRxCounter;
			// No change adds nothing; a drop in either counter is logged and ignored, but the new
			// reading still becomes the baseline below.
			if (bytesTxInterval == 0 && bytesRxInterval == 0) {
				Log.v(TAG, "No bytes changed");
			} else if (bytesTxInterval < 0 || bytesRxInterval < 0) {
				Log.v(TAG, String.format("%s:%s counter DECREASED tx/rx %d/%d", mNetworkType, mNetworkName, txCounter, rxCounter)); 
			} else {
				// Example: last 1000/2000 and now 1500/2600 adds 500 tx and 600 rx.
				addBytesTx(bytesTxInterval);
				addBytesRx(bytesRxInterval);
				Log.v(TAG, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d", 
						mNetworkType, mNetworkName, txCounter, rxCounter, bytesTxInterval, bytesRxInterval, getBytesTx(), getBytesRx()));
			}
		} else {
			Log.v(TAG, String.format("%s:%s INITIAL counters tx/rx %d/%d", mNetworkType, mNetworkName, txCounter, rxCounter));
		}
		mLastBytesTxCounter = txCounter;
		mLastBytesRxCounter = rxCounter;
	}
}
