/*
 * Decides whether the network is actively carrying traffic by sampling the device-wide received
 * and transmitted byte counters over a fixed interval while the screen is on. The constructor
 * subscribes a screen listener that starts a background task on screen-on and cancels it on
 * screen-off. The task loops, measuring byte deltas and writing the shared in-use flag, which
 * callers read through isActiveInterfaceInUse. Both the task and the screen-off path write that
 * flag under the lock on the outer instance.
 */
package com.sollevel.util;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.receiver.OMEventReceiver;

public class ActiveInterfaceMonitorUtil
{

    /**
     * Volatile so readers on other threads see the latest value without locking; it stays false
     * until the first interval completes, and is cleared again on screen-off.
     */
    private volatile boolean mIsActiveInterfaceInUse = false;
    private MonitorActiveInterfaceTask mTask;
    private final long mRxBytesCutOff;
    private final long mTxBytesCutOff;
    private final long mTimeInMills;
    private static final String TAG = "ActiveInterfaceMonitorUtil";

    public ActiveInterfaceMonitorUtil(long rxBytesThreshold, long txBytesThreshold, long intervalInMills)
    {
        mRxBytesCutOff = rxBytesThreshold;
        mTxBytesCutOff = txBytesThreshold;
        mTimeInMills = intervalInMills;
        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventListener());
    }

    public boolean isActiveInterfaceInUse()
    {
        return mIsActiveInterfaceInUse;
    }

    private class ScreenEventListener extends OMEventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent screenEvent)
        {
            if (screenEvent == null)
            {
                return;
            }

            if (screenEvent.isScreenOn())
            {
                // Only one task is kept; a repeated screen-on event while one is running just
                // logs.
                if (mTask == null)
                {
                    mTask = new MonitorActiveInterfaceTask(mRxBytesCutOff, mTxBytesCutOff, mTimeInMills);
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Log.i(TAG, "MonitorActiveInterfaceTask is alredy running");
            } else
            {
                if (mTask != null)
                {
                    // Passing true interrupts the worker, which ends its timed wait early, so the
                    // loop sees the cancellation without waiting out the interval.
                    mTask.cancel(true);
                    mTask = null;
                }
                synchronized (ActiveInterfaceMonitorUtil.this)
                {
                    mIsActiveInterfaceInUse = false;
                }
            }
        }
    };

    class MonitorActiveInterfaceTask extends AsyncTask<Object, Object, Boolean>
    {
        private final long mRxBytesCutOff;
        private final long mTxBytesCutOff;
        private final long mTimeInMills;
        private long mStartRX = 0L;
        private long mStartTX = 0L;

        MonitorActiveInterfaceTask(long rxBytesThreshold, long txBytesThreshold, long intervalInMills)
        {
            mRxBytesCutOff = rxBytesThreshold;
            mTxBytesCutOff = txBytesThreshold;
            mTimeInMills = intervalInMills;
        }

        private void setInUse(boolean inUse)
        {
            synchronized (ActiveInterfaceMonitorUtil.this)
            {
                // Checked under the same lock the screen-off path uses, so once the task is
                // cancelled and the flag cleared to false, a late result from the finishing
                // interval cannot set it back to true.
                if (!isCancelled())
                    mIsActiveInterfaceInUse = inUse;
            }
        }

        @Override
        protected Boolean doInBackground(Object args[])
        {
            while (!isCancelled())
            {
                mStartRX = TrafficStats.getTotalRxBytes();
                mStartTX = TrafficStats.getTotalTxBytes();

                synchronized (this)
                {
                    try
                    {
                        // Acts as a timed pause of mTimeInMills; the counters are read again only
                        // after it returns or is interrupted.
                        this.wait(mTimeInMills);
                        long rxDelta = TrafficStats.getTotalRxBytes() - mStartRX;
                        long txDelta = TrafficStats.getTotalTxBytes() - mStartTX;
                        // Traffic counts as idle only when both deltas fall below their cut-offs;
                        // either one reaching its cut-off marks the interface in use, e.g.
                        // cut-offs 1000 and 500 with deltas 2000 and 100 give in use.
                        if (rxDelta < mRxBytesCutOff && txDelta < mTxBytesCutOff)
                        {
                            Log.d(TAG, "current interface rxBytes =", Long.toString(rxDelta), " txBytes ="
                                    , Long.toString(txDelta));
                            setInUse(false);
                        } else
                            setInUse(true);

                    } catch (InterruptedException e)
                    {
                        Log.e(TAG, "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }

            }

            return mIsActiveInterfaceInUse;
        }

    }

}
