/*
 * Holds a date string plus transmitted and received byte counts, with methods to add, copy, zero
 * or overwrite the counts and to load device-wide totals from Android TrafficStats. ByApp and
 * TrafficCounter build on these counters.
 */
package com.sollevel.usage;

import android.net.TrafficStats;
import android.os.Build;

import com.sollevel.util.Log;

import java.io.Serializable;

public class DataUsage implements Serializable {

	
	private String mDate;
	private long mBytesTx;
	private long mBytesRx;
	
	
	/**
	 * The date stays null here and in the two-count constructor.
	 */
	public DataUsage() {
		this(0,0);
	}
	
	public DataUsage(long bytesTx, long bytesRx) {
		mBytesTx = bytesTx;
		mBytesRx = bytesRx;
	}
	
	public DataUsage(DataUsage dataUsage) {
		mBytesTx = dataUsage.mBytesTx;
		mBytesRx = dataUsage.mBytesRx;
		mDate = dataUsage.mDate;
	}
	
	public DataUsage(String date, long bytesTx, long bytesRx) {
		mDate = date;
		mBytesTx = bytesTx;
		mBytesRx = bytesRx;
	}
	
	/**
	 * Adds both counts from du, so 100/200 plus 5/7 gives 105/207; the date of this object is left
	 * unchanged.
	 */
	public void add(DataUsage du) {
		mBytesTx += du.mBytesTx;
		mBytesRx += du.mBytesRx;
	}
	
	public void addBytesRx(long rx) {
		mBytesRx += rx;
	}
	
	public void addBytesTx(long tx) {
		mBytesTx += tx;
	}
	
	public long getBytesRx() {
		return mBytesRx;
	}
	
	public long getBytesTx() {
		return mBytesTx;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public long getTotalBytes() {
		return mBytesTx + mBytesRx;	
	}
	
	/**
	 * Only the counts are zeroed; the date is kept.
	 */
	public void reset() {
		mBytesTx = 0;
		mBytesRx = 0;
	}
	
	/**
	 * Copies only the two counts; the date of this object is not replaced.
	 */
	public void set(DataUsage du) {
		setBytesTx(du.mBytesTx);
		setBytesRx(du.mBytesRx);
	}
	
	public void setBytesRx(long rx) {
		mBytesRx = rx;
	}
	
	public void setBytesTx(long tx) { 
		mBytesTx = tx;
	}
			
	/**
	 * Log tag for updateFromOs.
	 */
	private final String CLASS = "OM.DataUsage";
	/**
	 * get totals from OS and populate bytesTx and bytesRx
	 */
	public void updateFromOs() {
		// Below Froyo the counts keep whatever values they already had.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {	// minimum Froyo
			mBytesTx = TrafficStats.getTotalTxBytes();
			mBytesRx = TrafficStats.getTotalRxBytes();
			Log.v(CLASS, String.format("updateFromOS: tx/rx %d/%d", mBytesTx, mBytesRx));
		}
	}
	
	private static class TestTrafficStats {
		private static int index = 0;
		private static long[] data = new long[] {
			10000, 11000, 15000, 16000, // Last is 16000
			10000, 10100, 10200, 10300, 10400, 10500, // Last is 10500
			5000, 5002, 5003, // Last is 5003
			100, 200, 300, 500 // Last is 500
		};
		
		static public long getTotalRxBytes() {
			long val = data[index] * 2;
			if (index + 1 < data.length) {
				index++;
			}
			return val;
		}
		
		static public long getTotalTxBytes() {
			return data[index];
		}
	}
}
