/*
 * Pairs an ssid and mac with a last-access time in milliseconds, which the store refreshes on
 * cache hits and uses for eviction.
 */
package com.sollevel.data.ManualLogin;

public class ManualLoginNetworkRecord extends ManualLoginNetwork
{

    public ManualLoginNetworkRecord(String ssid, String mac)
    {
        super(ssid, mac);
    }
    
    public long getLastAccessTime()
    {
        return mLastAccessTime;
    }

    public void updateAccessTime()
    {
        mLastAccessTime = System.currentTimeMillis();        
    }

    protected long mLastAccessTime;
}
