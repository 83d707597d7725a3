package com.sollevel.data;

/**
 * The quality an application type needs from a connection, as the connections profiler gives
 * it. A limit that the profile leaves out is NOT_CONFIGURED.
 */
public class Application
{
    public static final int NOT_CONFIGURED = -1;

    private final ConnectionsProfilerXml.ApplicationType mType;
    private final int mMaxLatencyMS;
    private final int mDownloadMin;
    private final int mUploadMin;
    private final int mMaxPktLossPercent;

    public Application(ConnectionsProfilerXml.ApplicationType type, int maxLatencyMS, int downloadMin,
                       int uploadMin, int maxPktLossPercent)
    {
        mType = type;
        mMaxLatencyMS = maxLatencyMS;
        mDownloadMin = downloadMin;
        mUploadMin = uploadMin;
        mMaxPktLossPercent = maxPktLossPercent;
    }

    public ConnectionsProfilerXml.ApplicationType getType()
    {
        return mType;
    }

    public int getMaxLatencyMS()
    {
        return mMaxLatencyMS;
    }

    public int getDownloadMin()
    {
        return mDownloadMin;
    }

    public int getUploadMin()
    {
        return mUploadMin;
    }

    public int getMaxPktLossPercent()
    {
        return mMaxPktLossPercent;
    }
}
