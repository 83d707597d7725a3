/*
 * Decides whether an ssid/bssid pair is a manual-login network by checking an in-memory cache
 * first and then the query database through ManualLoginNetworkHelper.select. Results that are
 * found are cached under ssid:mac:filter, with mac stored as "any" when the database row is a
 * wildcard, and every hit refreshes the record's access time. About once an hour, records unused
 * for over an hour are evicted. The singleton keeps one static context that getInstance
 * overwrites.
 */
package com.sollevel.data.ManualLogin;

import android.content.Context;

import com.sollevel.util.Log;
import com.sollevel.util.MacAddressUtil;
import com.sollevel.util.StringUtil;

import java.util.Iterator;

public class ManualLoginNetworkStore {

    /**
     * check database.
     * 
     * @param ssid
     * @param mac
     * @return true if found in database.
     */
    private boolean checkDb(String ssid, String mac,
            String filterAction, String filter) {
        boolean result = false;
        try {
            if (ssid != null && ssid.length() > 0) {

                ManualLoginNetworkRecord record;
                if (mCache != null) {
                    synchronized (mCache) {
                        String oMac = MacAddressUtil.convertToOMFormat(mac);
                        record = getCacheRecord(ssid, oMac, filter);
                        if (record != null) {
                            record.updateAccessTime();
                            result = true;
                        } else {
                            ManualLoginNetworkHelper helper = ManualLoginNetworkHelper
                                    .getInstance(mContext);
                            ManualLoginNetwork rec = helper.select(ssid, oMac,
                                    filterAction, filter);

                            if (rec != null) {
                                if (StringUtil.isNullOrEmpty(rec.getMac())
                                        || (rec.getMac()
                                                .equalsIgnoreCase("any"))) {
                                    // Caching a wildcard row under "any" lets getCacheRecord's
                                    // fallback lookup match any other bssid of that ssid.
                                    oMac = "any";
                                }
                                record = new ManualLoginNetworkRecord(ssid, oMac);
                                mCache.put(makeKey(ssid, oMac, filter), record);
                                record.updateAccessTime();
                                result = true;
                            }
                        }
                    }
                }
            }
            synchronized (mCache) {
                garbageCollect();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }

        return result;
    }

    /**
     * Stores and lookups both pass through this conversion, so keys agree, including for the "any"
     * placeholder. Example: ("Cafe", m, "ManualNetworkLogin") gives "Cafe:" + converted m +
     * ":ManualNetworkLogin".
     */
    private String makeKey(String ssid, String mac,
            String filter) {
        String oMac = MacAddressUtil.convertToOMFormat(mac);
        return ssid + ":" + oMac + ":" + filter;
    }

    /**
     * Runs at most once per hour, counted from construction or the last pass; the caller must hold
     * the cache lock. Example: during a pass, a record last accessed 61 minutes ago is removed,
     * while one accessed 30 minutes ago waits for a later pass.
     */
    private void garbageCollect() {
        long now = System.currentTimeMillis();
        if (now - mLastGC > (60 * 60 * 1000L)) {
            mLastGC = now;
            int purged = 0;
            long maxAge = 60 * 60 * 1000L;
            Iterator<ManualLoginNetworkRecord> recs = mCache.values().iterator();
            while (recs.hasNext()) {
                ManualLoginNetworkRecord record = recs.next();
                if (now - record.getLastAccessTime() > maxAge) {
                    ++purged;
                    recs.remove();
                }
            }
            Log.i(TAG, String.format(
                        "garbageCollect purged %d record, %d remaining in cache", purged,
                        mCache.size()));
        }
    }
    public void clearCache()
    {
     // clear all entries in cache.
        synchronized (mCache) {
            mCache.clear();
        }
    }
    /**
     * @param ssid
     * @param bssid
     * @return true if ssid is in the blacklist.
     */
    public boolean isManualLoginNetwork(String ssid, String bssid)
    {
        boolean result = checkDb(ssid, bssid, "DoNotShowAsiPass", "ManualNetworkLogin");
        return result;
    }
    /**
     *
     * Gets singleton instance of the store
     * 
     * @param context 
     *                
     * @return singleton
     */
    public static synchronized ManualLoginNetworkStore getInstance(Context context) {
        mContext = context;

        if (mInstance == null) {
            mInstance = new ManualLoginNetworkStore();
        }
        return mInstance;
    }

    /**
     * clone is not supported for this class.
     * @return nothing. always throws.
     */
    @Override
    public ManualLoginNetworkStore clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Cannot clone BlacklistNetworkStore object");
    }

    /**
     * Tries the exact mac key first and falls back to the ssid's wildcard key.
     */
    private ManualLoginNetworkRecord getCacheRecord(String ssid, String mac,
            String filter) {
        ManualLoginNetworkRecord record = null;

        record = mCache.get(makeKey(ssid,mac, filter));
        if (record == null) {
            record = mCache.get(makeKey(ssid, "any", filter));
        }
        return record;
    }

    // private constructor. hide singleton.
    private ManualLoginNetworkStore() {
    }

    
    /**
     * checkDb and clearCache guard this by synchronizing on it.
     */
    private ManualLoginNetworkCache mCache = new ManualLoginNetworkCache();
    /**
     * Initialised at construction, so the first eviction pass comes at least an hour after the
     * store is created.
     */
    private long mLastGC = System.currentTimeMillis();
    private static Context mContext;
    private static ManualLoginNetworkStore mInstance;
    private static String TAG = "OM.BlacklistNetworkStore";

}
