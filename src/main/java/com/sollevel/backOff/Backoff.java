package com.sollevel.backOff;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;

import java.security.SecureRandom;

/**
 * Backoff algorithm implementation to exponentially back off after s number of
 * consecutive servers error(5xx) and fixed backoff after certain number of
 * consecutive http exceptions.
 * 
 */

public class Backoff {
    private final int ONE_MIN_IN_MILLISECOND = 60 * 1000;
    private final int RANDOM_RANGE_IN_SECONDS = 30;
    private long mNextCallTimeMs;
    private long mLastCallTimeMs;
    private int mExponentialRetryCount;
    private double mLastExponentialBackOffMin;
    private SecureRandom mRandom;
    private int mThresholdCount;
    private TimeUnit mTimeUnit;
    private int mMaxBackOffInterval5XXSeriesInMin;
    public static final String TAG = "OM.Backoff";
    public static final int HTTP_EXCEPTION_THRESHOLD = 5;
    private int mBackOffIntervalDefaultInMin;

    private ConnectivityEventListener mConnectivityEventListener;
    private boolean mReset; // Back off should be reset on network switch
    
    private boolean mIsBackOffStarted; // Flag to indicate if backoff was started

       
    // Initialize the variables
    private void initialize(){
    	// Every Backoff subscribes a listener here. Call uninitialize to remove it again.
    	mRandom = new SecureRandom();
    	// Defaults: exponential back off stops growing at 8 minutes; the general back off is 5
    	// minutes.
    	mMaxBackOffInterval5XXSeriesInMin = 8;
        mBackOffIntervalDefaultInMin = 5;
        mLastExponentialBackOffMin = 0;
        mExponentialRetryCount =0;
        mNextCallTimeMs = 0;
        mThresholdCount = 0;
        mTimeUnit = TimeUnit.MINUTES;
        // Setup event listener to receive connectivity event
        mConnectivityEventListener = new ConnectivityEventListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityEventListener);
    }
    
    public Backoff() {
    	initialize();
    }
    
    public Backoff (long nextCallTimeMs, long lastExponentialBackOffMin, long exponentialRetryCount) {
    	initialize();
    	
        // Restored state is applied only when nextCallTimeMs is positive; otherwise fresh defaults
        // stay. The retry count is narrowed to int.
        if (nextCallTimeMs > 0) {
        	mNextCallTimeMs = nextCallTimeMs;
        	mLastExponentialBackOffMin = lastExponentialBackOffMin;
        	mExponentialRetryCount = (int) exponentialRetryCount;
        }
    }
    
    public int getExponentialRetryCount() {
        return mExponentialRetryCount;
    }

    public void setLastCallTime(long time) {
        mLastCallTimeMs = time;
    }

    /**
     * It uses power of 2 to return the exponential count
     * 
     * @return the exponential back off in minutes
     */
    private double getExponentialCountInMin() {
        double exponentialCount = mLastExponentialBackOffMin;
        // The cap is checked against the previous value, so one step may overshoot it. With cap 5:
        // 1, 2, 4, 8, then 8 repeats and the count stops rising. With HOURS and cap 120: 60, 120,
        // then 120.
        if (mLastExponentialBackOffMin < mMaxBackOffInterval5XXSeriesInMin) {
            exponentialCount = Math.pow(2, mExponentialRetryCount);
            mExponentialRetryCount++;
            if (mTimeUnit == TimeUnit.HOURS) {
            	exponentialCount *= 60;
            }
        }
        return exponentialCount;
    }

    /**
     * Retrieves Next call time, it is lastCallTime + Backoff time
     * 
     * @return the next call time in milliseconds
     */
    public long getNextCallTimeMs() {
        return mNextCallTimeMs;
    }

    /**
     * Check if back off is active
     * 
     * @return true or false
     */
    public boolean isBackOffActive() {
    	// Zero, the reset value, is always in the past, so back off reads as inactive.
    	return (mNextCallTimeMs >= System.currentTimeMillis());
    }

    /**
     * Returns the last exponential back off in minute
     * 
     * @return the last exponential back off in minutes
     */
    public long getLastExponentialBackOffMin() {
        // Any fractional minutes are dropped.
        return Double.valueOf(mLastExponentialBackOffMin).longValue();
    }

    /**
     * Method to reset back off, resets the next call time and last exponential
     * back off time
     */
    public void resetBackOff() {
        mNextCallTimeMs = 0;
        mExponentialRetryCount = 0;
        mThresholdCount = 0;
        mLastExponentialBackOffMin = 0;
        mIsBackOffStarted = false;
    }

    /**
     * Starts the back off and sets the next call time. It considers http
     * exception case and server error(5xx) accordingly starts exp back off or
     * general back off
     */
    public void startBackOff(boolean isExpBackOff) {
        double backOffMin;
        mIsBackOffStarted = true;
        if (isExpBackOff) {
            backOffMin = getExponentialCountInMin();
            mLastExponentialBackOffMin = backOffMin;
        } else {
            backOffMin = mBackOffIntervalDefaultInMin;
        }
        // The cast truncates backOffMin before multiplying. Jitter is 0 to 29 seconds. The base is
        // mLastCallTimeMs, so set it first: with 4 min the value is last call + 240000 + up to
        // 29000 ms.
        mNextCallTimeMs = (long) backOffMin * ONE_MIN_IN_MILLISECOND // min to ms
                + mRandom.nextInt(RANDOM_RANGE_IN_SECONDS) * 1000 + mLastCallTimeMs;
        Log.i(TAG, "Retrying after = ", ((mNextCallTimeMs - System.currentTimeMillis()) / (ONE_MIN_IN_MILLISECOND * 1.0))
                + " minutes");
    }

    /**
     * Indicates if the back off was started or not
     * @return true if back off was started
     */
    public boolean isBackoffStarted() {
    	return mIsBackOffStarted;
    }
    
    /**
     * Method to check if threshold reached or not, used in case of http
     * exceptions Increments internal counter if threshold is not reached
     * 
     * @param threshold
     *            to be checked
     * @return true if threshold reached else false
     */
    public boolean isThresholdReached(int threshold) {
        // Threshold 5: calls 1 to 5 return false and count up, and call 6 returns true. Only
        // resetBackOff or a reset on network switch clears the count.
        if (mThresholdCount >= threshold) {
            return true;
        }
        mThresholdCount++;
        return false;
    }

    /**
     * Sets the default back off interval in minutes
     * 
     * @param backOffIntervalMin
     */
    public void setBackOffIntervalDefaultInMin(int backOffIntervalMin) {
        mBackOffIntervalDefaultInMin = backOffIntervalMin;
    }

    /**
     * General back off which is used in case of Http errors
     * 
     * @return the general back off in minutes
     */
    long getGeneralBackOffMin() {
        return mBackOffIntervalDefaultInMin;
    }

    /**
     * Sets the max back off interval for 5xx series errors.
     * 
     * @param backOffInterval
     * @param unit Specifies the Time Unit, Can be HOURS or MINUTES.
     */
    public void setMaxBackOffTimeFor5XXSeries(int backOffInterval , TimeUnit unit) {
        // Stored in minutes to compare with mLastExponentialBackOffMin; HOURS also multiplies each
        // exponential step by 60.
        mMaxBackOffInterval5XXSeriesInMin = (unit == TimeUnit.HOURS ? 60 * backOffInterval : backOffInterval);
        mTimeUnit = unit;
    }

    /**
     * Uninitializes. Clears resources grabbed from eventcenter.
     */
    public void uninitialize() {
        EventCenter.getInstance().unsubscribe(mConnectivityEventListener);
    }
    
    /**
     * Sets whether the back off should be reset when the network is switched
     */
    public void resetOnNetworkSwitch(boolean resetOnNetworkSwitch) {
    	mReset = resetOnNetworkSwitch;
    }

    /**
     * Time unit that the allowable backOff interval is specified with.
     */
    public enum TimeUnit {
        HOURS,
        MINUTES;
    }

    /**
     * Class that listens for Connectivity Events and resets the general back
     * off once a connection is made.
     */
    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null && event.getStatus() == EnumConnectionStatus.CONNECTED) {
	            	// Only the next call time and threshold count are cleared. The exponential
	            	// count, last value and started flag stay, so exponential growth continues.
	            	if (mReset && mIsBackOffStarted) {
	                    Log.i(TAG, "Network is switched. Resetting general back off");
	                    mNextCallTimeMs = 0;
	                    mThresholdCount = 0;
	            	}
            }
        }
    }
}
