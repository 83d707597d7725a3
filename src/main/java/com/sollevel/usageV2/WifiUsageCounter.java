package com.sollevel.usageV2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

/**
 * Get the data usage counters for wifi traffic
 *<p>
 * Please note about time-interval usages and difference between NetworkStats and
 * TrafficStats. NetworkStats tracks one bucket per network usage, persists across reboot
 * and removal of SIM card (so you could get usages for older SIM cards too)
 * TrafficStats gives times since last boot, say if your device stays on and aggregate usages
 * keeps accumulating, it does not track individual buckets nor remember usages from older SIM
 * cards.
 * </p>
 * <p>
 * There are 3 fallbacks sources
 * 1. {@link NetworkStatsManager}
 * 2. {@link TrafficStats} if Android SDK >= 24
 * 3. /sys/class/net/wlan0/statistics/rx_bytes and /sys/class/net/wlan0/statistics/tx_bytes
 * internal file if old SDK less than 24
 *</p>
 *
 */
public class WifiUsageCounter extends UsageCounter
{
	private static final String TAG = "OM.WifiUsageCounter";
	private static final String RX_FILE = "/sys/class/net/wlan0/statistics/rx_bytes";
	private static final String TX_FILE = "/sys/class/net/wlan0/statistics/tx_bytes";

	private long mTotalBytesRx;
	private long mTotalBytesTx;
	private final Context mContext;

	public WifiUsageCounter(Context context) {
		mContext = context;

		// The order of preference is NetworkStatsManager on API 23+, then TrafficStats on 24+,
		// then the wlan0 files. The file path itself falls back to TrafficStats, so the source
		// never stays DEFAULT.
		if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
			updateFromNetworkStatsManager();
		}

		if (mSource == Source.DEFAULT) {
			if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
				updateFromTrafficStats();
			}
			else updateFromInternalFile(true);
		}

		Log.i(TAG, String.format("WiFi Usages counter RxByte=%d, Txbytes=%d",
				mTotalBytesRx, mTotalBytesTx));
		// This runs unconditionally, unlike in the cellular counter. A -1 total from TrafficStats
		// still leaves no usable baseline.
		updateInitial(mTotalBytesTx, mTotalBytesRx);
	}

	/**
	 * fallback is true only at construction. During updates a failed read keeps the previous
	 * totals, so that round adds nothing.
	 */
	private void updateFromInternalFile(boolean fallback) {
		long rxFromInternal = updateFromInternalFile(RX_FILE);
		long txFromInternal = updateFromInternalFile(TX_FILE);
		if (rxFromInternal != -1 && txFromInternal != -1) {
			mTotalBytesRx = rxFromInternal;
			mTotalBytesTx = txFromInternal;
			mSource = Source.INTERNAL_FILE;
		}
		else if (fallback) {
			updateFromTrafficStats();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean updateFromNetworkStatsManager() {
		// Both permissions are required here as well; without them the constructor falls back to
		// another source.
		if (!SolleVel.getUsageTracker().hasNetworkStatsPermission(mContext) 
				|| !SolleVel.getUsageTracker().hasPhoneStatePermission(mContext)) {
			return false;
		}
		
		try {
			NetworkStatsManager nsm = (NetworkStatsManager)
					mContext.getSystemService(Context.NETWORK_STATS_SERVICE);

			// Wi-Fi is queried with an empty subscriber id. A start of 0 gives a lifetime total,
			// and deltas come from updateUsages.
			NetworkStats.Bucket bucket = nsm.querySummaryForDevice(ConnectivityManager.TYPE_WIFI,
					"", 0, System.currentTimeMillis());

			mTotalBytesRx = bucket.getRxBytes();
			mTotalBytesTx = bucket.getTxBytes();
			mSource = Source.NETWORK_STATS;
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private void updateFromTrafficStats() {
		mTotalBytesRx = TrafficStats.getTotalRxBytes();
		mTotalBytesTx = TrafficStats.getTotalTxBytes();
		mSource = Source.TRAFFIC_STATS;
	}

	@Override
	public long getBytesRx() {
		return super.getBytesRx();
	}

	@Override
	public long getBytesTx() {
		return super.getBytesTx();
	}

	@Override
	public void reset() {
		super.reset();
	}

	public void updateIncremental() {
		if (mSource != null) {
			switch (mSource) {
			case NETWORK_STATS:
				// Unlike the cellular counter, the source stays NETWORK_STATS and the query is
				// retried on the next update. The unchanged totals give a zero delta this round.
				if(!updateFromNetworkStatsManager()) {
					Log.i(TAG, "Counter source has changed and this counter cannot be updated. Retaining old values");
				}
				break;
				
			case TRAFFIC_STATS:
				updateFromTrafficStats();
				break;
				
			case INTERNAL_FILE:
				updateFromInternalFile(false);
				break;
			}
		}

		// This runs even when no case matched, using the last totals.
		updateUsages(mTotalBytesTx, mTotalBytesRx);
	}
}
