/*
 * Tracks usage against a byte cap and sends a local broadcast when usage crosses 50, 75, 90 or 100
 * percent of it. process feeds readings into a TrafficCounter running total, and setParameters
 * loads the cap and the starting total. Each threshold's warned flag is read from and saved to
 * ApplicationPrefs, so a threshold is not announced again until resetWarnings.
 */
package com.sollevel.usage;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Log;

public class UsageCap {
	
	static public final String ACTION_USAGE_ALERT ="com.iPass.OpenMobile.Usage.Alert";
	static public final String EXTRA_THRESHOLD = "threshold";	
	private static final String TAG = "OM.UsageCap";
	private Context mContext;
	private long mCap;
	private boolean mWarn;
	private TrafficCounter mRunningTotal;
	private int mStartDate;
	private Warning[] mWarningLevels;
	
	public UsageCap(Context ctx) {
		mContext = ctx;
		// process relies on the levels being ordered highest first; mContext is set before this
		// line because each Warning reads its saved flag through it.
		mWarningLevels = new Warning[] {new Warning(100), new Warning(90), new Warning(75), new Warning(50)};
		mRunningTotal = new TrafficCounter(TrafficCounter.TYPE_MDS, "usage cap");
	}
	
	public long getCap() {
		return mCap;
	}
	
	public int getStartDate() {
		return mStartDate;
	}

	public boolean getWarn() {
		return mWarn;
	}

	public void process(DataUsage dataUsage) {
		mRunningTotal.updateCounters(dataUsage);
		long runningTotal = mRunningTotal.getTotalBytes();
		Log.v(TAG, "running total " + Long.toString(runningTotal));
		if (mWarn && mCap > 0) {
			// Example: cap 1000 and total 800 give 80, so 100 and 90 are skipped and 75 fires.
			int percentage = (int) ((runningTotal * 100)/mCap);
			for (int i = 0; i < mWarningLevels.length; i++) {
				if (mWarningLevels[i].mWarned == false && percentage >= mWarningLevels[i].mThreshold) {
					mWarningLevels[i].setWarned(true);
					// Marking the reached level and all lower ones allows at most one broadcast
					// per call, for the highest new level reached.
					for (int j = i; j < mWarningLevels.length; j++) {
						mWarningLevels[j].setWarned(true);		// also disable lower levels
					}
					Intent intent = new Intent();
					intent.setAction(ACTION_USAGE_ALERT);
					intent.putExtra(EXTRA_THRESHOLD, mWarningLevels[i].mThreshold);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					Log.i(TAG, String.format("sending intent %s %d%%", ACTION_USAGE_ALERT, percentage));
				}
			}
		}
	}
	
	
	public void resetWarnings() {
		for (int i = 0; i < mWarningLevels.length; i++) {
			mWarningLevels[i].setWarned(false);
		}
		
	}
	public void setLastCounters(DataUsage dataUsage) {
		mRunningTotal.setLastCounters(dataUsage);
	}
	
	public void setParameters(boolean warn, long cap, long runningTotal, int startDate) {
		Log.i(TAG, String.format("warn=%s cap=%d runnningTotal=%d startDate=%d", Boolean.toString(warn), cap, runningTotal, startDate));
		mWarn = warn;
		mCap = cap;
		// The starting total is kept as tx with rx zeroed so getTotalBytes returns it unchanged;
		// the counter baseline is not touched here.
		mRunningTotal.setBytesTx(runningTotal);
		mRunningTotal.setBytesRx(0);		//just in case
		mStartDate = startDate;
	}
	
	private class Warning {
		public int mThreshold;
		public boolean mWarned;
		/**
		 * Loads this threshold's saved flag; setWarned writes each change back.
		 */
		public Warning(int threshold) {
			mThreshold = threshold;
			mWarned = ApplicationPrefs.getInstance(mContext).getWarned(threshold);
		}
		
		public void setWarned(boolean warned) {
			mWarned = warned;
			ApplicationPrefs.getInstance(mContext).setWarned(mThreshold, warned);
		}
	}
}
