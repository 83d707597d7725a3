package com.sollevel.auth;

import com.sollevel.jsonlog.connection.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Used to timeout calls to gateway for authentication
 */
public class AuthTimeout
{
    private static final String TAG = "OM.AuthTimeout";
    private int mTimeOut = 0;
    private AuthTimeoutCallback mTimeoutCallback;
    private Timer mTimer;
    
    public AuthTimeout(AuthTimeoutCallback callback, int timeoutInSeconds)
    {
        mTimeoutCallback = callback;
        mTimeOut = timeoutInSeconds;
    }

    /**
     * Set the number of seconds of timeout.
     * @param timeoutInSeconds -- seconds before timeout
     */
    public void setTimeout(int timeoutInSeconds)
    {
        // Affects only the next start(). A timer already scheduled keeps its old delay.
        mTimeOut = timeoutInSeconds;
    }

    /**
     * Start the timer.
     */
    public void start()
    {
        // The callback runs on this Timer's background thread, not the caller's. A timeout of 0
        // fires right away, and a negative one makes schedule throw IllegalArgumentException.
        if(mTimer != null)
        {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                Log.e(TAG, "<Auth timeout signalled!!!>");
                mTimeoutCallback.onAuthTimeout();
            }
        };
        // this function takes time in milliseconds so must factor
        mTimer.schedule(timerTask, mTimeOut * 1000);
        Log.i(TAG, "<Authentication timeout started>");
    }

    /**
     * Stop the timer.
     */
    public void stop()
    {
        // Calling stop before start, or twice, only logs.
        if(mTimer == null)
        {
            Log.i(TAG, "<Authentication timeout stop ignored -timer not set>");
            return;
        }
        // cancel() does not interrupt a callback that is already running.
        mTimer.cancel();
        mTimer = null;
        Log.i(TAG, "<Authentication timeout stopped>");
    }
}
