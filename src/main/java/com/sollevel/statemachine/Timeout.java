package com.sollevel.statemachine;

/**
 * Simple Timeout container to place a timeout number (seconds) in
 * an itemized queue.
 *
 */
final class Timeout
{
    /**
     * Seconds. StateMachine multiplies by 1000 when scheduling and never stores zero.
     */
    private int mTimeOut;
    private AbstractState mState;

    public Timeout(int aTimeoutValue, AbstractState aState)
    {
        mTimeOut = aTimeoutValue;
        mState = aState;
    }

    public AbstractState getState()
    {
        return mState;
    }

    public int getTimeout()
    {
        return mTimeOut;
    }
}
