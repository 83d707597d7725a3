package com.sollevel.data;

/**
 * A structure to hold network statistics for one network interface.
 */
public class NetworkUsageRecord
{
    public final String Mds = "MDS";
    public final String Wifi = "WiFi";
    public final String WiMax = "WiMax";
    // Bytes received and transmitted
    private long mBytesTx, mBytesRx;

    // NetworkType of this interface
    private String mType;

    // The name of the interface
    private String mName;

    /**
     * Transmitted bytes come before received bytes in the parameter order. Both values are stored
     * exactly as given.
     */
    public NetworkUsageRecord(String name, String type, long bytestx, long bytesrx)
    {
        mName = name;
        mType = type;
        mBytesTx = bytestx;
        mBytesRx = bytesrx;
    }

    public long getBytesRx()
    {
        return mBytesRx;
    }

    public long getBytesTx()
    {
        return mBytesTx;
    }

    public String getName()
    {
        return mName;
    }

    public String getType()
    {
        return mType;
    }
     
    
}
