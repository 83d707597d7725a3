/*
 * Holds one smart-connect preference profile behind the ISMCPreferenceProfile interface. Identity
 * values (id, version, name, description, type string) are fixed when the object is built, and
 * every tuning value is filled in afterwards through setters and read back through getters. The
 * main constructor turns the type string into an enum, and the copy constructor rebuilds a profile
 * from another one's getters. Some setters do more than store their argument: the two speed-test
 * setters map strings to modes, each with its own default, and a zero cellular latency percentage
 * falls back to 90.
 */
package com.sollevel.data;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.InterfaceMonitoringParams;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

/**
 * Class to store and retrieve SMC preference profiles
 */
public class PreferenceProfile implements ISMCPreferenceProfile
{
    private static final String TAG = "ISMCPreferenceProfile";

    private static final String TYPE_WIFI_FIRST = "wifiFirst";
    /**
     * The constructor compares only against this value; any other type string, including the
     * wifi-first one, gives WIFI_FIRST.
     */
    private static final String TYPE_ABC = "alwaysBestConnected";
    /**
     * These three strings are what the speed-test setters match, exactly and case-sensitively, so
     * "Full" or "MINI" fall through to each setter's default.
     */
    private static final String SPEED_TEST_LATENCY = "latency";
    private static final String SPEED_TEST_MINI = "mini";
    private static final String SPEED_TEST_FULL = "full";
    /**
     * Used twice: as the field's initial value and as the replacement when
     * setCellularLatencyPercentage receives 0.
     */
    private static final int DEFAULT_CELLULAR_LATENCY_PERCENTAGE = 90;

    /**
     * The six identity fields are final and set only in the two constructors, so they cannot
     * change after construction.
     */
    private final String mID;
    private final String mName;
    private final String mDescription;
    private final EnumPreferenceType mType;
    private final String mStrType;
    private final String mVersion;
    private int mMinConnectRanking;
    private int mQoECheckIntervalWiFi;
    private boolean mIsQoECheckWiFiEnabled;
    private int mDefaultConnectRSSIThreshold;
    private int mDefaultConnectLagTime;
    private int mDefaultDisconnectRSSIThreshold;
    private int mDefaultRSSIDisconnectLagTime;
    private int mBlackListPeriod;
    private int mBlacklistQoETooLowPeriod;
    private int mQoECacheCellular;
    private int mReconnectionTimeout;
    private int mUpdateInterval;
    private int mMaxUpdateInterval;
    /**
     * Threshold objects are held by reference; the copy constructor and the getters hand out the
     * same instances rather than duplicates.
     */
    private ConnectionThresholds mQoEParamsWiFi;
    private ConnectionThresholds mQoEParamsCellular;
    private boolean mIsPerformSpeedTestOnBearerChange;
    private String mUpdateMedia;
    private boolean mIsMotionTrackingEnabled;
    private int mMotionTrackingFlag;
    private boolean mIsWiFiPOIEnable;
    private int mPOIGeoFenceRadius;
    private int mPOIMaxGeoFences;
    /**
     * Both modes start as NONE in the main constructor, and the setters never assign NONE, so NONE
     * means no setter has been called yet.
     */
    private ISMCPreferenceProfile.EnumSpeedTestMode mSpeedTestModeOnWiFi;
    private ISMCPreferenceProfile.EnumSpeedTestMode mSpeedTestModeOnCellular;
    private InterfaceMonitoringParams mAIMWiFi;
    private InterfaceMonitoringParams mAIMCellular;
    /**
     * This initializer runs before either constructor body, so a fresh profile reads 90 until the
     * setter or the copy constructor overwrites it.
     */
    private int mCellularLatencyPercentage = DEFAULT_CELLULAR_LATENCY_PERCENTAGE; // if not set, use default value
    private boolean mIsActiveInterfaceMonitoring;

    /**
     * Package-private, so profiles are created inside this package. Numeric settings start at 0,
     * booleans at false and object settings at null until their setters run.
     */
    PreferenceProfile(String id, String version, String name, String desc, String type)
    {
        mID = id;
        mVersion = version;
        mName = name;
        mDescription = desc;
        mStrType = type;

        // The emptiness check comes first so that equals is never called on a null type. Example:
        // "alwaysBestConnected" gives ALWAYS_BEST_CONNECTED, while null, "" or
        // "AlwaysBestConnected" give WIFI_FIRST.
        if (!StringUtil.isNullOrEmpty(type) && type.equals(TYPE_ABC))
        {
            mType = EnumPreferenceType.ALWAYS_BEST_CONNECTED;
        }
        else //use wifiFirst as default
        {
            mType = EnumPreferenceType.WIFI_FIRST;
        }

        //default to NONE at beginning
        mSpeedTestModeOnWiFi = EnumSpeedTestMode.NONE;
        mSpeedTestModeOnCellular = EnumSpeedTestMode.NONE;
       
        //none of the speed test will be performed when setting profile as default
    }

    /**
     * Creates a shallow copy of the PreferenceProfile passed in - copy the properties only
     */
    PreferenceProfile(PreferenceProfile profile)
    {
        // Every value is read through the source's getters; a null source throws
        // NullPointerException on this first call. Strings and primitives are independent
        // afterwards, but the ConnectionThresholds and InterfaceMonitoringParams references are
        // shared, so changing one of those objects is seen through both profiles.
        mID = profile.getID();
        mVersion = profile.getVersion();
        mName = profile.getName();
        mDescription = profile.getDescription();
        // The enum is copied as it is rather than derived again from the string, so both profiles
        // keep the same type.
        mType = profile.getType();
        mStrType = profile.getStrType();
        mBlackListPeriod = profile.getBlackListPeriod();
        mBlacklistQoETooLowPeriod = profile.getBlacklistQoETooLowPeriod();
        mDefaultConnectLagTime = profile.getDefaultConnectLagTime();
        mDefaultConnectRSSIThreshold = profile.getDefaultConnectRSSIThreshold();
        mMinConnectRanking = profile.getMinConnectRanking();
        mQoEParamsCellular = profile.getQoECellularParam();
        mQoEParamsWiFi = profile.getQoEWiFiParam();
        mDefaultDisconnectRSSIThreshold = profile.getDefaultDisconnectRSSIThreshold();
        mDefaultRSSIDisconnectLagTime = profile.getDefaultRSSIDisconnectLagTime();
        mMaxUpdateInterval = profile.getMaxUpdateInterval();
        mIsQoECheckWiFiEnabled = profile.getIsQoECheckWiFi();
        mQoECheckIntervalWiFi = profile.getQoECheckIntervalWiFi();
        mIsPerformSpeedTestOnBearerChange = profile.getPerformSpeedTestOnBearerChangeFlag();
        mQoECacheCellular = profile.getQoECacheIntervalCellular();
        mReconnectionTimeout = profile.getReconnectionTimeout();
        mUpdateInterval = profile.getUpdateInterval();
        mUpdateMedia = profile.getUpdateMedia();
        mIsMotionTrackingEnabled = profile.getIsMotionTrackingEnabled();
        mMotionTrackingFlag = profile.getMotionFlag();
        mIsWiFiPOIEnable = profile.getIsWiFiPOIEnable();
        mPOIGeoFenceRadius = profile.getPOIGeoFenceRadius();
        mPOIMaxGeoFences = profile.getPOIMaxGeoFences();
        // The modes are copied directly, so a source still at NONE gives a copy at NONE, a state
        // the string setters cannot produce.
        mSpeedTestModeOnWiFi = profile.getSpeedTestModeOnWiFi();
        mSpeedTestModeOnCellular = profile.getSpeedTestModeOnCellular();
        mAIMWiFi = profile.getAIMForWiFi();
        mAIMCellular = profile.getAIMForCellular();
        // Assigned without the zero check in the setter; this is sound because the source's value
        // comes from the initializer or the setter, neither of which leaves 0.
        mCellularLatencyPercentage = profile.getCellularLatencyPercentage();
        mIsActiveInterfaceMonitoring = profile.getIsActiveInterfaceMonitoring();
    }

    @Override
    public InterfaceMonitoringParams getAIMForCellular()
    {
        return mAIMCellular;
    }

    @Override
    public InterfaceMonitoringParams getAIMForWiFi()
    {
        return mAIMWiFi;
    }

    @Override
    public int getBlackListPeriod()
    {
        return mBlackListPeriod;
    }
    
    public int getBlacklistQoETooLowPeriod()
    {
        return  mBlacklistQoETooLowPeriod;
    }

    @Override
    public int getCellularLatencyPercentage()
    {
        return mCellularLatencyPercentage;
    }

    public int getDefaultConnectLagTime()
    {
        return mDefaultConnectLagTime;
    }

    @Override
    public int getDefaultConnectRSSIThreshold()
    {
        return mDefaultConnectRSSIThreshold;
    }

    @Override
    public int getDefaultDisconnectRSSIThreshold()
    {
        return mDefaultDisconnectRSSIThreshold;
    }

    @Override
    public int getDefaultRSSIDisconnectLagTime()
    {
        return mDefaultRSSIDisconnectLagTime;
    }

    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public String getID()
    {
        return mID;
    }

    @Override
    public boolean getIsActiveInterfaceMonitoring()
    {
        return mIsActiveInterfaceMonitoring;
    }

    @Override
    public boolean getIsMotionTrackingEnabled()
    {
        return mIsMotionTrackingEnabled;
    }

    @Override
    public boolean getIsQoECheckWiFi()
    {
        return mIsQoECheckWiFiEnabled;
    }

    @Override
    public boolean getIsWiFiPOIEnable()
    {
        return mIsWiFiPOIEnable;
    }

    public int getMaxUpdateInterval()
    {
        return mMaxUpdateInterval;
    }
    
    @Override
    public int getMinConnectRanking()
    {
        return mMinConnectRanking;
    }

    @Override
    public int getMotionFlag()
    {
        return mMotionTrackingFlag;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    public int getPOIGeoFenceRadius()
    {
        return mPOIGeoFenceRadius;
    }

    public int getPOIMaxGeoFences()
    {
        return mPOIMaxGeoFences;
    }

    @Override
    public boolean getPerformSpeedTestOnBearerChangeFlag()
    {
        return mIsPerformSpeedTestOnBearerChange;
    }

    @Override
    public int getQoECacheIntervalCellular()
    {
        return mQoECacheCellular;
    }

    public ConnectionThresholds getQoECellularParam()
    {
        return mQoEParamsCellular;
    }

    @Override
    public int getQoECheckIntervalWiFi()
    {
        return mQoECheckIntervalWiFi;
    }

    @Override
    public ConnectionThresholds getQoEWiFiParam()
    {
        // Returns the stored reference, so a caller that changes the returned thresholds changes
        // this profile's values too.
        return mQoEParamsWiFi;
    }

    public int getReconnectionTimeout()
    {
        return mReconnectionTimeout;
    }

    @Override
    public EnumSpeedTestMode getSpeedTestModeOnCellular()
    {
        return mSpeedTestModeOnCellular;
    }

    @Override
    public EnumSpeedTestMode getSpeedTestModeOnWiFi()
    {
        return mSpeedTestModeOnWiFi;
    }

    public String getStrType()
    {
        return mStrType;
    }

    @Override
    public EnumPreferenceType getType()
    {
        return mType;
    }

    public int getUpdateInterval()
    {
        return mUpdateInterval;
    }

    public String getUpdateMedia()
    {
        return mUpdateMedia;
    }

    @Override
    public String getVersion()
    {
        return mVersion;
    }

    public void setAIMForCellular(InterfaceMonitoringParams aim)
    {
        mAIMCellular = aim;
    }

    public void setAIMForWiFi(InterfaceMonitoringParams mAIMWiFi)
    {
        this.mAIMWiFi = mAIMWiFi;
    }

    public void setBlackListPeriod(int blackListPeriod)
    {
        mBlackListPeriod = blackListPeriod;
    }
    
    public void setBlacklistQoETooLowPeriod(int blacklistPeriod)
    {
        mBlacklistQoETooLowPeriod = blacklistPeriod;
    }

    public void setCellularLatencyPercentage(int cellularLatencyPercentage)
    {
        // Zero counts as "not configured": set(0) stores 90 and set(75) stores 75. No range check
        // is made, so negative values or values over 100 are stored as given.
        if (cellularLatencyPercentage == 0)
        {
            //if cellularLatencyPercentage is not set, use default value
            Log.i(TAG, "CellularLatencyPercentage is 0, will use the default value");
            cellularLatencyPercentage = DEFAULT_CELLULAR_LATENCY_PERCENTAGE;
        }
        mCellularLatencyPercentage = cellularLatencyPercentage;
    }

    public void setDefaultConnectLagTime(int defaultConnectLagTime)
    {
        mDefaultConnectLagTime = defaultConnectLagTime;
    }

    public void setDefaultConnectRSSIThreshold(int defaultConnectRSSIThreshold)
    {
        mDefaultConnectRSSIThreshold = defaultConnectRSSIThreshold;
    }

    public void setDefaultDisconnectRSSIThreshold(int defaultDisconnectRSSIThreshold)
    {
        mDefaultDisconnectRSSIThreshold = defaultDisconnectRSSIThreshold;
    }

    public void setDefaultRSSIDisconnectLagTime(int defaultRSSIDisconnectLagTime)
    {
        mDefaultRSSIDisconnectLagTime = defaultRSSIDisconnectLagTime;
    }

    public void setIsActiveInterfaceMonitoring(boolean activeInterfaceMonitoring)
    {
        mIsActiveInterfaceMonitoring = activeInterfaceMonitoring;
    }

    public void setIsMotionTrackingEnabled(boolean mIsMotionTrackingEnabled)
    {
        this.mIsMotionTrackingEnabled = mIsMotionTrackingEnabled;
    }

    public void setIsQoECheckWiFiEnabled(boolean isQoECheckWiFiEnabled)
    {
        // The flag is logged before it is stored; the log call has no effect on the stored value.
        Log.d(TAG, "setIsQoECheckWiFiEnabled ", Boolean.toString(isQoECheckWiFiEnabled));
        mIsQoECheckWiFiEnabled = isQoECheckWiFiEnabled;
    }

    public void setIsWiFiPOIEnable(boolean mIsWiFiPOIEnable)
    {
        this.mIsWiFiPOIEnable = mIsWiFiPOIEnable;
    }

    public void setMaxUpdateInterval(int maxUpdateInterval)
    {
        mMaxUpdateInterval = maxUpdateInterval;
    }
    
    public void setMinConnectRanking(int minRanking)
    {
        mMinConnectRanking = minRanking;
    }
    
    public void setMotionTrackingFlag(int flag)
    {
        this.mMotionTrackingFlag = flag;
    }

    public void setPOIGeoFenceRadius(int mPOIGeoFenceRadius)
    {
        this.mPOIGeoFenceRadius = mPOIGeoFenceRadius;
    }

    public void setPOIMaxGeoFences(int mPOIMaxGeoFences)
    {
        this.mPOIMaxGeoFences = mPOIMaxGeoFences;
    }

    public void setPerformSpeedTestOnBearerChangeFlag(boolean performSpeedTestOnBearerChangeFlag)
    {
        mIsPerformSpeedTestOnBearerChange = performSpeedTestOnBearerChangeFlag;
    }

    public void setQoECacheIntervalCellular(int qoECacheCellular)
    {
        mQoECacheCellular = qoECacheCellular;
    }

    public void setQoECellularParam(ConnectionThresholds qoEParams)
    {
        // toString is called on the argument before the assignment, so a null argument throws and
        // the previous thresholds stay in place.
        Log.d(TAG, "setQoECellularParam ", qoEParams.toString());
        mQoEParamsCellular = qoEParams;
    }

    public void setQoECheckIntervalWiFi(int qoECheckIntervalWiFi)
    {
        Log.d(TAG, "setQoECheckIntervalWiFi ", Integer.toString(qoECheckIntervalWiFi));
        mQoECheckIntervalWiFi = qoECheckIntervalWiFi;
    }

    public void setQoEWiFiParam(ConnectionThresholds qoEParams)
    {
        // As with the cellular setter, a null argument throws here before the field is assigned,
        // leaving the old WiFi thresholds in place.
        Log.d(TAG, "setQoEWiFiParam ", qoEParams.toString());
        mQoEParamsWiFi = qoEParams;
    }

    public void setReconnectionTimeout(int mReconnectionTimeout)
    {
        this.mReconnectionTimeout = mReconnectionTimeout;
    }
    
    public void setSpeedTestModeOnCellular(String speedTestMode)
    {
        // Cellular mapping: "full" gives FULL_TEST and "mini" gives MINI_TEST. Everything else,
        // including "latency", null and "", gives LATENCY_ONLY, which is the cellular default.
        if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_FULL))
        {
            mSpeedTestModeOnCellular = EnumSpeedTestMode.FULL_TEST;
        }
        else if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_MINI))
        {
            mSpeedTestModeOnCellular = EnumSpeedTestMode.MINI_TEST;
        }
        else //use Latency only as default
        {
            mSpeedTestModeOnCellular = EnumSpeedTestMode.LATENCY_ONLY;
        }
    }
    
    public void setSpeedTestModeOnWiFi(String speedTestMode)
    {
        // WiFi mapping differs from the cellular one: "latency" gives LATENCY_ONLY and "full"
        // gives FULL_TEST. Everything else, including "mini", null and "", gives MINI_TEST, the
        // WiFi default. For example, null gives MINI_TEST here but LATENCY_ONLY on cellular.
        if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_LATENCY))
        {
            mSpeedTestModeOnWiFi = EnumSpeedTestMode.LATENCY_ONLY;
        }
        else if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_FULL))
        {
            mSpeedTestModeOnWiFi = EnumSpeedTestMode.FULL_TEST;
        }
        else //use Mini Test as default
        {
            mSpeedTestModeOnWiFi = EnumSpeedTestMode.MINI_TEST;
        }
    }

    /**
     * Stored as given; this class does not compare it with the maximum update interval, so callers
     * keep the two consistent.
     */
    public void setUpdateInterval(int interval)
    {
        mUpdateInterval = interval;
    }

    /**
     * No check is made here: null or any string is stored and returned by getUpdateMedia as given.
     */
    public void setUpdateMedia(String updateMedia)
    {
        mUpdateMedia = updateMedia;
    }
}
