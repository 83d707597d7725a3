/*
 * Serializable record of one connection attempt. It holds the network name and BSSID, two forms of
 * time, status and result codes, location, mode, authentication and credential status, and an
 * exclusive flag. Values come from one of three constructors and are changed through plain getters
 * and setters. toString gives a short ssid-bssid-timestamp label.
 */
package com.sollevel.data;

import java.io.Serializable;

public class RecentConnectionRecord implements Serializable
{
    private String mSsid;
    /**
     * A timestamp kept as text, separate from the numeric mSysTime.
     */
    private String mTimeStamp;
    private String mDirId;
    private String mBssid;
    private int mConnectionStatus;
    private int mConnectionStatusCode;
    private double mLatitude;
    private double mLongitude;
    private int mConnect_mode;
    private int mRequireAuth;
    private int mRtnStatus;
    private boolean mIsExclusive;
    /**
     * Holds -1 after the no-argument constructor, 0 after the three-argument one, and the credReq
     * value after the full one.
     */
    private int mCredStatus;
    private long mSysTime;
    
    /**
     * Gives every string field "" so callers and toString see empty text instead of null; mSysTime
     * is left at 0.
     */
    public RecentConnectionRecord()
    {
    	 mSsid = "";
    	 mTimeStamp = "";
    	 mDirId = "";
    	 mBssid = "";
    	 mConnectionStatus = 0;
    	 mConnectionStatusCode = 0;
    	 mRtnStatus = 0;
    	 mLatitude = 0;
    	 mLongitude = 0;
    	 mConnect_mode = 0;
    	 mRequireAuth = 0;
    	 mIsExclusive = false;
    	 mCredStatus = -1;
    }
    
    /**
     * Sets only the three strings. bssid stays null and every number, including credential status,
     * stays 0, unlike the no-argument defaults.
     */
    public RecentConnectionRecord( String ssid,
				    			   String timestamp,
				    			   String dirId)
    {
    	mSsid = ssid;
    	mTimeStamp = timestamp;
    	mDirId = dirId;
    }
    
    /**
     * Sets every field except mIsExclusive, which stays false until setExclusive is called.
     */
    public RecentConnectionRecord( String ssid,
                                   String timestamp,
                                   String dirId,
                                   String bssid,
                                   int connStatus,
                                   int connStatusCode,
                                   double latitude,
                                   double longitude,
                                   int connectMode,
                                   int requireAuth, 
                                   int rtnStatus,
                                   int credReq,		   
                                   long sysTime)
    {
  	    mSsid = ssid;
  	    mTimeStamp = timestamp;
  	    mDirId = dirId;
  	    mBssid = bssid;
  	    mConnectionStatus = connStatus;
  	    mConnectionStatusCode = connStatusCode;
  	    mLatitude = latitude;
  	    mLongitude = longitude;
  	    mConnect_mode = connectMode;
  	    mRequireAuth = requireAuth;
  	    mRtnStatus = rtnStatus;
  	    // credReq is stored as the credential status.
  	    mCredStatus = credReq;
  	    mSysTime = sysTime;
    }
    
    // ssid getting and settings
    public String getSsid()
    {
        return mSsid;    
    }
    
    public void setSsid( String ssid )
    {
        mSsid = ssid;    
    }

    //TimeStamp
    public String getTimeStamp()
    {
        return mTimeStamp;    
    }
    public void setTimeStamp( String timestamp )
    {
        mTimeStamp = timestamp;    
    }
    
    //Directory ID
    public String getDirId()
    {
        return mDirId;    
    }
    public void setDirId( String dirId )
    {
        mDirId = dirId;    
    }

    //bssid
     public String getBssid()
    {
        return mBssid;
    }

    public void setBssid( String bssid)
   {
     mBssid=bssid;
   }

   //connStatus
   public int getConnectionStatus()
    {
		return mConnectionStatus;
	} 

    public void setConnectionStatus( int connectionStatus)
   {
     mConnectionStatus = connectionStatus;
   }

   //ConnectionStatusCode
   public int getConnectionStatusCode()
   {
		return mConnectionStatusCode;
	}
   
   public void setConnectionStatusCode( int connectionStatusCode){
	   mConnectionStatusCode = connectionStatusCode;
}

   public double getLatitude()
   {
		return mLatitude;
	}

   public void setLatitude( double latitude)
   {
     mLatitude = latitude;
   }

   public double getLongitude()
   {
		return mLongitude;
	}
   public void setLongitude( double longitude)
   {
     mLongitude = longitude;
   }
   
   public int getConnect_mode()
   {
	   return mConnect_mode;
   }
   public void setConnect_mode( int connMode)
   {
     mConnect_mode = connMode;
   }
   
   /**
    * Spelled getRequreAuth and setRequreAuth, and callers must use these names.
    */
   public int getRequreAuth()
   {
	   return mRequireAuth;
   }
   public void setRequreAuth( int requireAuth)
   {
     mRequireAuth = requireAuth;
   }
   
   public int getRtnStatus()
   {
	   return mRtnStatus;
   }
   public void setRtnStatus( int rtnStatus)
   {
     mRtnStatus = rtnStatus;
   }
   
   public boolean isExclusive()
	{
		return mIsExclusive;
	}

   public void setExclusive( boolean isExclusive)
   {
     mIsExclusive = isExclusive;
   }
   
   public int getCredStatus()
   {
	   return mCredStatus;
   }
   public void setCredStatus( int credReq)
   {
     mCredStatus = credReq;
   }
   
   public long getSysTime()
   {
	   return mSysTime;
   }
   public void setSysTime( long sysTime)
   {
     mSysTime = sysTime;
   }

    /**
     * Joins ssid, bssid and timestamp with dashes. A record built with ("net", "t1", "d") through
     * the three-argument constructor prints "net-null-t1", because bssid is null.
     */
    public String toString()
    {
        return String.format("%s-%s-%s", mSsid, mBssid, mTimeStamp);
    }
}
