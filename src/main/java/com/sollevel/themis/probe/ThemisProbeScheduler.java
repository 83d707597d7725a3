package com.sollevel.themis.probe;

/**
 * Computes the delay before the next probe. Discovery delays follow the Fibonacci
 * sequence in minutes (5, 8, 13, 21, 34) and then start over at 5; recovery probes
 * wait a fixed five minutes.
 */
class ThemisProbeScheduler
{
    private static final String TAG = "SMC.ThemisProbeScheduler";

    /**
     * Recovery delay in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private static final int RECOVERY_PROBE_DELAY = 1000 * 60 * 5;
    /**
     * The schedule is static, so all callers share and advance one sequence.
     */
    private static int mDiscoveryProbeWait = 5;
    private static int mFibonacciIndex = 5;
    // once the fibonacci index exceeds this, the discovery schedule starts over at 5
    private final static int MAX_DISCOVERY_INDEX = 9;

    /**
     * Simple fibonacci function
     *
     * @param index - index of the fibonacci
     * @return - fibonacci number for the position
     */
    private static int fibonacci(int index)
    {
        // Plain recursion; this is fine because the index never goes past 9.
        if (index <= 1) return index;
        return fibonacci(index - 1) + fibonacci(index - 2);
    }

    /**
     * Returns minutes and advances the index. Indices 5..9 give 5, 8, 13, 21, 34. Index 10 resets
     * the sequence and returns 5, and the next call gives 8.
     */
    static int getDiscoveryProbeDelay()
    {
        if (mFibonacciIndex <= MAX_DISCOVERY_INDEX)
            mDiscoveryProbeWait = fibonacci(mFibonacciIndex);
        else
        {
            mFibonacciIndex = 5;
            mDiscoveryProbeWait = 5;
        }
        mFibonacciIndex++;
        return mDiscoveryProbeWait;
    }

    public static int getProbeDelay(boolean isRecovery)
    {
        // Discovery minutes become milliseconds, e.g. 13 * 60 * 1000 = 780000.
        return (isRecovery ? RECOVERY_PROBE_DELAY : getDiscoveryProbeDelay() * 60 * 1000);
    }

    static void resetSchedule()
    {
        mFibonacciIndex = 5;
        mDiscoveryProbeWait = 5;
    }

}
