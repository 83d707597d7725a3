/*
 * Package-private logging contract; AnalyticsLogger implements it and ClientTracker logs through
 * it.
 */
package com.sollevel.analytics;

interface Logger
{
    public void error(Exception ex);

    public void error(String... msgArgs);

    public int getLogLevel();

    public void info(String... msgArgs);

    public void setLogLevel(int logLevel);

    public void verbose(String... msgArgs);
    
    public void warn(String... msgArgs);


}
