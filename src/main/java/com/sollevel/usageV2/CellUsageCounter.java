package com.sollevel.usageV2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

/**
 * Get the data usage counters for cellular traffic
 * 
 * <p>
 * Please note about time-interval usages and difference between NetworkStats and
 * TrafficStats. NetworkStats tracks one bucket per network usage, persists across reboot
 * and removal of SIM card (so you could get usages for older SIM cards too)
 * TrafficStats gives times since last boot, say if your device stays on and aggregate usages
 * keeps accumulating, it does not track individual buckets nor remember usages from older SIM
 * cards.
 * </p>
 * Cell Counter is managed with 3 different modes. And for pre-Marshmallow devices there is
 * only one source - {@link TrafficStats}
 * 1. Initially if any one of the Rx or Tx counter is not found in shared preference file, we
 * consider it as the first ever use case. Get usage data from {@link NetworkStatsManager}. and
 * get {@link TelephonyManager#getSubscriberId()}.
 * In case NetworkStatsManager returns error, instead of failing to update usages, switch over to
 * Source - TRAFFIC_STATS. This does not give any viable information to build periodic buckets, 
 * provides counters since device boot. Which means getBytesRx and getBytesTx gives usages since
 * boot and not the total usages of an arbitrary time period.
 * 
 * 2. Usage_counters are found in the shared preferences file and nothing has changed. Get values
 * from these counters and get updated data usage buckets using {@link NetworkStatsManager}
 * 
 * 3. Error while updating usages from {@link NetworkStatsManager} switch and get usages from
 * TrafficStats (for reasons such as - Getting exceptions from NetworkStatsManager, read problems
 * when old counters are present, write problems when updated usage buckets are found).
 * If values from {@link NetworkStatsManager)} cannot be written, then old counters are replaced with 0.
 * 
 */
public class CellUsageCounter extends UsageCounter
{
	private static final String TAG = "OM.CellUsageCounter";

	private long mTotalBytesRx;
	private long mTotalBytesTx;
	private long mPrefBytesRx;
	private long mPrefBytesTx;
	private final Context mContext;
	ApplicationPrefs mApplicationPref;

	public CellUsageCounter(Context context) {
		mContext = context;
		mApplicationPref = ApplicationPrefs.getInstance(context);

		mPrefBytesRx = mApplicationPref.getCellRxCounter();
		mPrefBytesTx = mApplicationPref.getCellTxCounter();

		// Both saved counters must be positive to resume. They hold NetworkStatsManager totals
		// from the last save, so the source is set to NETWORK_STATS without a fresh query.
		if (mPrefBytesRx > 0 && mPrefBytesTx > 0) {
			// Saved preferences for Cell stats exists
			mTotalBytesRx = mPrefBytesRx;
			mTotalBytesTx = mPrefBytesTx;
			mSource = Source.NETWORK_STATS;
		}
		else {
			// NetworkStatsManager needs API 23. On older devices, or when permissions are missing
			// or the query fails, the source stays DEFAULT and TrafficStats is used instead.
			if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
				// Read current usages using NetworkStatsManager
				updateFromNetworkStatsManager();
			}

			if (mSource == Source.DEFAULT) {
				updateFromTrafficStats();
			}
		}

		Log.i(TAG, String.format("On Initial Cell Usages counter RxByte=%d, Txbytes=%d",
				mTotalBytesRx, mTotalBytesTx));

		// If either total is not positive, the baselines stay at -1 and the first updateUsages
		// only records a baseline. With saved counters, the first update counts usage since the
		// save: a saved Rx of 1,000 and a query of 1,500 adds 500.
		if (mTotalBytesTx > 0 && mTotalBytesRx > 0 ) {
			updateInitial(mTotalBytesTx, mTotalBytesRx);    // Sets the last value of tx and rx bytes correctly to be compared to future values
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean updateFromNetworkStatsManager() {
		// Returns false without touching the source or the totals, so each caller picks its own
		// fallback.
		if (!SolleVel.getUsageTracker().hasNetworkStatsPermission(mContext) 
				|| !SolleVel.getUsageTracker().hasPhoneStatePermission(mContext)) {
			return false;
		}
		
		try {
			NetworkStatsManager nsm = (NetworkStatsManager)
					mContext.getSystemService(Context.NETWORK_STATS_SERVICE);

			TelephonyManager telManager = (TelephonyManager)
					mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String subscriberId = telManager != null ? telManager.getSubscriberId() : "";
			Log.d(TAG, "subscriberId "+subscriberId);

			// A start of 0 and an end of now give a lifetime total for this subscriber, not an
			// interval. Per-interval usage comes from the deltas in updateUsages.
			NetworkStats.Bucket bucket = nsm.querySummaryForDevice(
					ConnectivityManager.TYPE_MOBILE,
					subscriberId,
					0,
					System.currentTimeMillis());
			mTotalBytesRx = bucket.getRxBytes();
			mTotalBytesTx = bucket.getTxBytes();

			Log.d(TAG, String.format("Cell Usages counter RxByte=%d, Txbytes=%d",
					mTotalBytesRx, mTotalBytesTx));

			mSource = Source.NETWORK_STATS;
			return true;
		}
		catch (Exception e) {
			// On failure the previous totals are kept.
			Log.e(TAG, e.getMessage());
			return false;
		}
	}

	private void updateFromTrafficStats() {
		// These are mobile bytes since boot. TrafficStats returns -1 when unsupported, and the
		// positive checks treat that as no reading.
		mTotalBytesRx = TrafficStats.getMobileRxBytes();
		mTotalBytesTx = TrafficStats.getMobileTxBytes();
		mSource = Source.TRAFFIC_STATS;
	}

	public long getRxCounter() {
		return mTotalBytesRx;
	}

	public long getTxCounter() {
		return mTotalBytesTx;
	}

	/**
	 * Saves the current counters in NETWORK_STATS mode, clears saved ones
	 * otherwise, then resets the accumulated usages
	 */
	@Override
	public void reset() {
		// Updating temporary counters
		if (mSource == Source.NETWORK_STATS) {
			// Saving the NetworkStatsManager totals lets the next constructor resume its baseline
			// from this point.
			mApplicationPref.setCellRxCounter(mTotalBytesRx);
			mApplicationPref.setCellTxCounter(mTotalBytesTx);
		}
		else if (mPrefBytesRx > 0 || mPrefBytesTx > 0) {
			// For TRAFFIC_STATS, just reset saved preference values
			mApplicationPref.setCellRxCounter(0);
			mApplicationPref.setCellTxCounter(0);
		}

		Log.i(TAG, String.format("OnReset Cell Usages counter RxByte=%d, Txbytes=%d",
				mTotalBytesRx, mTotalBytesTx));

		// The last counters are not cleared, so the next delta continues from the last reading.
		super.reset();
	}

	public long updateBytesRx() {
		// Persist the Rx counter only in NETWORK_STATS mode
		if (mSource == Source.NETWORK_STATS) {
			mApplicationPref.setCellRxCounter(mTotalBytesRx);
		}

		// Returns the Rx bytes accumulated since the last reset, not the raw counter.
		return super.getBytesRx();
	}

	public long updateBytesTx() {
		// Persist the Tx counter only in NETWORK_STATS mode
		if (mSource == Source.NETWORK_STATS) {
			mApplicationPref.setCellTxCounter(mTotalBytesTx);
		}

		return super.getBytesTx();
	}

	/**
	 * Refreshes the counters from the current source and accumulates the deltas
	 */
	public void updateIncremental() {
		if (mSource != null) {
			switch (mSource) {
			case NETWORK_STATS:
				boolean updateStatus = updateFromNetworkStatsManager();
				if (!updateStatus) {
					Log.i(TAG, "Counter source has changed and this counter cannot be updated, initialize again");
					// The switch to TrafficStats is permanent. Its since-boot counters are on a
					// different scale from the NetworkStatsManager totals, so the baseline is
					// moved to them, or to -1 when unreadable. This makes this round's delta 0.
					updateFromTrafficStats();
					if (mTotalBytesTx > 0 && mTotalBytesRx > 0) {
						updateInitial(mTotalBytesTx, mTotalBytesRx);      // Sets the last counter values correctly
					}
					else {
						updateInitial(-1, -1);
					}

					// The saved totals no longer match the source, so they are cleared to keep the
					// next start from resuming from them.
					mApplicationPref.setCellRxCounter(0);
					mApplicationPref.setCellTxCounter(0);
					mSource = Source.TRAFFIC_STATS;
				}
				break;

			case TRAFFIC_STATS:
				updateFromTrafficStats();
				break;

			}

			updateUsages(mTotalBytesTx, mTotalBytesRx);
		}
	}
}
