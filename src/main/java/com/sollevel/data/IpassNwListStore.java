package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.Iterator;
import java.util.Set;

public class IpassNwListStore
{
    private static IpassNwListStore mInstance = null;
    private static Context mContext = null;
    private static String TAG = "OM.IPASSNwListStore";
    private LocationEventReceiver mLocationEventReceiver = new LocationEventReceiver();
    private String mLat;
    private String mLong;

    // associate Digitial Signage Icon with any network found and is in Digital Signage Areas
    private String mDsIconName;

    // associate Free Hotspot Icon with any network found and is in Free Hotspot Areas
    private String mFhisIconName;

    // associate Service Provider's Icon with any network found and is in Service Provider's Directory
    // without any auth method
    private String mGisIconName;

    // decide if Icon has already been loaded. Only ask DB once for the icon corresponding to
    // the auth method (i.e, DS, FH.2, or GIS.1 to maximize response time
    private boolean mIsDsIconLoaded = false;
    private boolean mIsFhisIconLoaded = false;
    private boolean mIsGisIconLoaded = false;

    // priority given to the generic record of an unknown network
    private static final int LOWEST_PRIORITY = 1000;

    private long mLastGC;

    // network record cache. Key = SSID:encryption, value = all networks that advertise this SSID
    // access to this cache requires synchronization
    private IpassNwList mNwCache = new IpassNwList();

    private IpassNwListStore()
    {
        mLastGC = System.currentTimeMillis();
    }

    // purges cache entries not accessed for two hours, at most once every two hours
    private void garbageCollect()
    {
        long now = System.currentTimeMillis();

        // 7200000 ms is two hours. Entries idle longer than that are removed, and a full scan runs
        // at most once per two hours.
        if (now - mLastGC > 7200000L)
        {
            mLastGC = now;

            int count = 0;
            synchronized (mNwCache)
            {
            Iterator<IpassNwRecordList> iter = mNwCache.values().iterator();
            while (iter.hasNext())
            {
                IpassNwRecordList nwRecordList = iter.next();
                if ((now - nwRecordList.getLastAccessTime() > 7200000L))
                {
                    count++;
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the cache values.
                    iter.remove();
                }
            }
            Log.i(TAG, String.format("garbageCollect purged %d record, %d remaining in cache",
                            count, mNwCache.size()));
            }
        }
    }

    private String getDSIconName(String authMethod)
    {
        String icon = "";

        if (!mIsDsIconLoaded)
        {
            // The flag is set before the lookup, so an empty result (for example while suspended)
            // stays cached until clearCache() resets the flags.
            mIsDsIconLoaded = true;
            mDsIconName = getIcon(authMethod);
        }
        icon = mDsIconName;
        return icon;
    }

    private String getFhisIconName(String authMethod)
    {
        String icon = "";

        if (!mIsFhisIconLoaded)
        {
            mIsFhisIconLoaded = true;
            mFhisIconName = getIcon(authMethod);
        }
        icon = mFhisIconName;
        return icon;
    }

    private String getGisIconName(String authMethod)
    {
        String icon = "";

        if (!mIsGisIconLoaded)
        {
            mIsGisIconLoaded = true;
            mGisIconName = getIcon(authMethod);
        }
        icon = mGisIconName;
        return icon;
    }

    private String getIcon(String authMethod)
    {
        String iconStr = "";

        // shortcut.
        if (ApplicationPrefs.getInstance(mContext).isSuspended())
            return iconStr;

        // The argument passed here is the auth method from getDirIcon, not an SSID.
        String dirId = WifiNetworkHelper.getInstance(mContext).getMaxCountDirId(authMethod);

        if (!StringUtil.isNullOrEmpty(dirId))
        {
            IpassDirectoryRecord idr = Config.getInstance(mContext).getDirectoryRecord(dirId);
            if (idr != null)
            {
                iconStr = idr.getIcon();
            }
        }
        return iconStr;
    }

    public static synchronized IpassNwListStore getInstance(Context ctx)
    {
        // Every call replaces the shared context, so later database and preference lookups use the
        // most recent caller's context.
        mContext = ctx;

        if (null == mInstance)
        {
            Log.i(TAG, "new instance");
            mInstance = new IpassNwListStore();
        }

        return mInstance;
    }

    // determines whether the pair ssidAuthMethod matches the Auth Method in the Wifi directory
    private boolean isAuthMethodMatch(String ssidAuthMethod, String dirAuthMethod)
    {
        boolean isMatch = false;

        if (!StringUtil.isNullOrEmpty(ssidAuthMethod) &&
            !StringUtil.isNullOrEmpty(dirAuthMethod))
        {
            // check the first 2 charaters
            if (ssidAuthMethod.regionMatches(true, 0, dirAuthMethod, 0, 2))
            {
                isMatch = true;
            }
        }
        return isMatch;
    }

    private String makeKey(String ssid, String encryption)
    {
        return (ssid + ":" + encryption);
    }

    public void clearCache()
    {
        synchronized (mNwCache)
        {
            // Resetting the loaded flags forces the next getDirIcon call to query the database
            // again.
            mNwCache.clear();
        }

        // this forces loading the icons from DB
        mIsDsIconLoaded = false;
        mIsFhisIconLoaded = false;
        mIsGisIconLoaded = false;
    }

    /*
     * Returns the display icon of the directory that matches the given auth method.
     */
    public String getDirIcon(String authMethod)
    {
        String icon = "";

        // Branch order matters: a method starting with "DS" gets the DS icon before the FH or GIS
        // prefixes are tried. Any other prefix, or a null or empty method, yields "".
        if (isAuthMethodMatch(authMethod, "DS"))
        {
            icon = getDSIconName(authMethod);
        } else if (isAuthMethodMatch(authMethod, "FH") ||
                   isAuthMethodMatch(authMethod, "FHIS2") ||
                   isAuthMethodMatch(authMethod, "FH.2"))
        {
            icon = getFhisIconName(authMethod);
        } else if (isAuthMethodMatch(authMethod, "GI") ||
                   isAuthMethodMatch(authMethod, "CG") ||
                   isAuthMethodMatch(authMethod, "GC") ||
                   isAuthMethodMatch(authMethod, "FLT1") ||
                   isAuthMethodMatch(authMethod, "FLT.2"))
        {
            icon = getGisIconName(authMethod);
        } else
        {
            icon = "";
        }
        return icon;
    }

    public IpassNwRecordList getNetworkRecord(String ssid,
                                              String encryption)
    {
        IpassNwRecordList list = null;

        // convert android encryption algorithm to i-pass encryption algorithm
        encryption = WiFiNetwork.android2ipassWifiEncryption(encryption);

        if (mNwCache != null)
        {
            synchronized (mNwCache)
            {
                list = mNwCache.get(makeKey(ssid, encryption));

                if (list != null)
                {
                    list.updateAccessTime();
                }
            }
        }

        if (list == null)
        {
            // need to go to SQLITE to get it
            list = WifiNetworkHelper.getInstance(mContext).select(ssid, encryption);

            // If there's no match in the WiFi database, insert a generic record into the list.
            if (list == null || list.size() == 0)
                list = getUnknownNetworkRecord(ssid, encryption);

            synchronized (mNwCache)
            {
                mNwCache.put(makeKey(ssid, encryption), list);
            }
        }

        boolean isExclusives = false;
        if (ApplicationPrefs.getInstance(mContext).foundInExclusivesPrefEx(ssid)) {
            isExclusives = true;
            Log.i(TAG, "foundInExclusivesPrefEx ssid = ", ssid);
        }
        // The flag is written on the shared cached list on every call, so it follows the current
        // exclusives preference rather than the value at caching time.
        list.setExclusive(isExclusives);

        // Only this method triggers purging, so entries expire lazily, on the next lookup after
        // the interval.
        garbageCollect();

        return list;
    }

    /*
     * This API will search the IpassNwListStore for networkRecords that matchces
     * the encryption and georegion parameters and return the list to the caller.
     */
    public IpassNwRecordList getNetworkRecordFromRegion(String ssid, String encryption, String georegion)
    {
        IpassNwRecordList nwList = this.getNetworkRecord(ssid, encryption);
        IpassNwRecordList foundList = new IpassNwRecordList();

        /*
         * Determine which networkRecords within the list (if any) are of interest then add
         * them to the list that will be returned to the caller.
         */
        for (IpassNwRecord nwRecord : nwList)
        {
            String nwDirId = nwRecord.getDirectoryId();
            String nwGeoregion = Config.getInstance(mContext).getGeoregion(nwDirId);

            // The georegion comparison is exact and case-sensitive. The result may be empty, and a
            // generic unknown record has an empty directory id.
            if (nwGeoregion.equals(georegion))
            {
                foundList.add(nwRecord);
            }
        }
        return foundList;
    }

    public int getRecordCount()
    {
        return WifiNetworkHelper.getInstance(mContext).getRecordCount();
    }

    public IpassNwRecordList getUnknownNetworkRecord(String ssid, String encryption)
    {
        IpassNwRecordList list = new IpassNwRecordList();

        IpassNwRecord networkRecord = new IpassNwRecord(
            ssid, // network_name: ssid
            "", // directory_id: unknown
            "", // region_name
            "", // plmns,
            "", // country code
            encryption, // encryption
            "", // auth method
            IpassNwRecord.Source.UNKNOWN,
            LOWEST_PRIORITY, // lowest priority
            "", //activation URL
            "",
            "");
        list.add(networkRecord);
        return list;
    }

    public void initialize()
    {
        // Subscribes to location events. Pair it with unRegisterLocationListener to stop updates.
        registerLocationListener();
    }

    public void registerLocationListener()
    {
        EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationEventReceiver);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(200);
        Set<String> keys = mNwCache.keySet();

        sb.append("### IpassNwList Cache\n");

        for (String k: keys)
        {
            sb.append(k).append(String.format(":%d ", mNwCache.get(k).size()));
        }

        sb.append("\n");
        return sb.toString();
    }

    public void unRegisterLocationListener()
    {
        EventCenter.getInstance().unsubscribe(mLocationEventReceiver);
    }

    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent>
    {
        @Override
        public void onEvent(OMLocationEvent locationEvent)
        {
            // Null events are ignored, so the last known coordinates are kept.
            if (locationEvent != null)
            {
                mLat = locationEvent.getLat();
                mLong = locationEvent.getLong();
            }
        }
    }
}
