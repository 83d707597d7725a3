/*
 * Implements Logger by passing each call to the app's Log utility under one fixed tag, with
 * verbose sent at debug level.
 */
package com.sollevel.analytics;

import com.sollevel.util.Log;

public class AnalyticsLogger implements Logger
{

    private static String TAG = "SMC.AnalyticsLogger";
    /**
     * Starts at 1, and setLogLevel leaves it unchanged, so getLogLevel returns 1.
     */
    private static int mLoglevel = 1;

    @Override
    public void error(Exception ex)
    {
        Log.e(TAG, ex);
    }

    @Override
    public void error(String... msgArgs)
    {
        Log.e(TAG, msgArgs);
    }

    @Override
    public int getLogLevel()
    {
        return mLoglevel;
    }

    @Override
    public void info(String... msgArgs)
    {
        Log.i(TAG, msgArgs);
    }

    @Override
    public void setLogLevel(int logLevel)
    {

    }

    @Override
    public void verbose(String... msgArgs)
    {
        Log.d(TAG, msgArgs);
    }

    @Override
    public void warn(String... msgArgs)
    {
        Log.w(TAG, msgArgs);

    }

}
