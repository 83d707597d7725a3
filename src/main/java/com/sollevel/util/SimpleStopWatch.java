package com.sollevel.util;

import java.util.concurrent.TimeUnit;

/**
 * StopWatch implementation.
 **/

public class SimpleStopWatch
{

    private long mStartTime;
    private long mStopTime;
    private boolean mIsRunning;
    private long mElapsedTime;

    /**
     * Returns elapsed time in seconds
     *
     * @return elapsed time in seconds
     */
    public long getElapsedTimeSecs() {
       long elapsed;
       if (mIsRunning) {
        elapsed = (System.nanoTime() - mStartTime);
       } else {
          elapsed = (mStopTime - mStartTime);
       }
       mElapsedTime = elapsed;
       return TimeUnit.SECONDS.convert(mElapsedTime, TimeUnit.NANOSECONDS);
     }

    /**
     * sets start time
     *
     */
    public synchronized void start() {
       mStartTime = System.nanoTime();
       mIsRunning = true;
    }

   /**
    * sets stop time
    *
    */
    public synchronized void stop() {
      mStopTime = System.nanoTime();
      mIsRunning = false;
    }
}
