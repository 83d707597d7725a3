/*
 * Stores the limits for one connection-quality test: its TestType, the maximum download and upload
 * times, and the transfer sizes in bytes, plus a download resource that only setDownloadResource
 * fills in.
 */
package com.sollevel.data;

public class ConnectionQualityTestParams
{
    private long mMaxDownloadTime;
    private long mMaxUploadTime;
    private String mResource;
    private ConnectionsProfilerXml.TestType mType;
    private int mDownloadSizeBytes;
    private int mUploadSizeBytes;
    
    /**
     * Leaves both sizes at 0 and the resource null; use the five-argument form when transfer sizes
     * are needed.
     */
    public ConnectionQualityTestParams(ConnectionsProfilerXml.TestType type, long maxDownloadTime, long maxUploadTime)
    {
        mType = type;
        mMaxDownloadTime = maxDownloadTime;
        mMaxUploadTime = maxUploadTime;
        
    }

    public ConnectionQualityTestParams(ConnectionsProfilerXml.TestType type, long maxDownloadTime, long maxUploadTime,
            int downloadSizeBytes, int uploadSizeBytes)
    {
        mType = type;
        mMaxDownloadTime = maxDownloadTime;
        mMaxUploadTime = maxUploadTime;
        mDownloadSizeBytes = downloadSizeBytes;
        mUploadSizeBytes = uploadSizeBytes;
    }

    public String getDownloadResource()
    {
        return mResource;
    }
    
    public int getDownloadSize()
    {
        return mDownloadSizeBytes;
    }

    public long getDownloadTimeout()
    {
        return mMaxDownloadTime;
    }
    
    public ConnectionsProfilerXml.TestType getType()
    {
        return mType;
    }

    public int getUploadSize()
    {
        return mUploadSizeBytes;
    }
    
    public long getUploadTimeout()
    {
        return mMaxUploadTime;
    }

    /**
     * The only mutator; getDownloadResource returns null if it is never called.
     */
    public void setDownloadResource(String resource)
    {
        mResource = resource;
    }
}
