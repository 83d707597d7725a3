package com.sollevel.conn.sdk;

/**
 * A thread used to execute jobs. It can be marked as stopped so that
 * callers can tell whether it will still pick up work.
 */
class JobThread extends Thread {
    /**
     * The logging tag.
     */
    private static final String TAG = "SMC.JobThread";
    /**
     * Volatile, so a markStopped call from another thread is seen by isStopped without locking.
     * The flag only marks the thread; it neither interrupts nor ends it, and nothing here resets
     * it.
     */
    private volatile boolean mStopped = false;

    /**
     * Constructor.
     */
    JobThread() {
        super();
    }

    /**
     * Constructor.
     * @param runnable the runnable to execute when the thread runs.
     */
    JobThread(Runnable runnable) {
        super(runnable);
    }

    /**
     * Indicates whether the thread has been marked as stopped or not.
     * @return true if the thread has stopped, otherwise false.
     */
    boolean isStopped() {
        return mStopped;
    }

    /**
     * Marks the thread as stopped.
     */
    void markStopped() {
        mStopped = true;
    }
}
