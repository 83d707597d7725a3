/*
 * Serves ISessionUsage from one Wi-Fi and one cellular usage counter, both built from the same
 * Context, by delegating each call. Update and reset calls hold this helper's lock, so they never
 * overlap with one another, while the getters reach the counters without the lock.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.usageV2.CellUsageCounter;
import com.sollevel.usageV2.WifiUsageCounter;

public class SessionUsageHelper implements ISessionUsage {
    private WifiUsageCounter mWifiUsageCounter;
    private CellUsageCounter mCellUsageCounter;

    public SessionUsageHelper(Context context) {
        mWifiUsageCounter = new WifiUsageCounter(context);
        mCellUsageCounter = new CellUsageCounter(context);
    }

    @Override
    public long getWifiSessionRx() {
        return mWifiUsageCounter.getBytesRx();
    }

    @Override
    public long getWifiSessionTx() {
        return mWifiUsageCounter.getBytesTx();
    }

    public long getCellEndTimeStamp() {
        return mCellUsageCounter.getEndTimeStamp();
    }

    public long getCellStartTimeStamp() {
        return mCellUsageCounter.getStartTimeStamp();
    }

    @Override
    public long getCellBytesRx() {
        // Unlike getWifiSessionRx, this calls updateBytesRx rather than a plain getter and returns
        // its result.
        return mCellUsageCounter.updateBytesRx();
    }

    @Override
    public long getCellBytesTx() {
        return mCellUsageCounter.updateBytesTx();
    }

    @Override
    public long getCellRxCounter() {
        return mCellUsageCounter.getRxCounter();
    }

    @Override
    public long getCellTxCounter() {
        return mCellUsageCounter.getTxCounter();
    }

    @Override
    public void updateCellTrafficCounter() {
        // Locks on the helper itself, so cell and Wi-Fi updates and resets are also serialized
        // against each other.
        synchronized (this) {
            mCellUsageCounter.updateIncremental();
        }
    }

    @Override
    public void updateWifiTrafficCounter() {
        synchronized (this) {
            mWifiUsageCounter.updateIncremental();
        }
    }

    @Override
    public void resetWiFiCounter() {
        synchronized (this) {
            mWifiUsageCounter.reset();
        }
    }

    @Override
    public void resetCellCounter() {
        synchronized (this) {
            mCellUsageCounter.reset();
        }
    }
}
