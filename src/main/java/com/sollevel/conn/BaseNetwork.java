package com.sollevel.conn;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

//This is a helper class that represents the basic network properties.
public class BaseNetwork
{
    protected final EnumOMNetworkType mNetworkType;
    /**
     * Null until setConnectionStatus is called; the constructor does not set it.
     */
    protected EnumConnectionStatus mConnectionStatus;
    // time at which this network has been created in millisecs
    protected long mCreationTime;

    /**
     * Constructor that takes in the Network type
     * @param networkType EnumOMNetworkType
     */
    public BaseNetwork(EnumOMNetworkType networkType)
    {
        mNetworkType = networkType;
        // Wall-clock milliseconds at construction; setCreationTime can overwrite it later.
        mCreationTime = System.currentTimeMillis();
    }

    public EnumConnectionStatus getConnectionStatus()
    {
        return mConnectionStatus;
    }

    public long getCreationTime()
    {
        return mCreationTime;
    }

    public final EnumOMNetworkType getNetworkType()
    {
        return mNetworkType;
    }

    public void setConnectionStatus(EnumConnectionStatus connectionStatus)
    {
        mConnectionStatus = connectionStatus;
    }

    public void setCreationTime(long creationTime)
    {
        mCreationTime = creationTime;
    }
}
