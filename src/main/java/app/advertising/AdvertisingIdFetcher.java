/*
 * Reads the device advertising id from Google Play services and caches it in default
 * SharedPreferences as "aid", together with the store time as "api_access_time_ms". One lazily
 * created instance is shared, and it uses a static application Context. getAdvertisingIdInfo
 * returns a result only when the id differs from the cached one or the stored time is older than
 * the given period. Otherwise, or when the lookup fails, it returns null, so callers see each id
 * at most once per period.
 */
package app.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Obtain and store information about the current advertising id
 */
public class AdvertisingIdFetcher extends HandlerThread {

    private final SharedPreferences prefs;
    private static Context appContext;
    private String cachedAdId = null;

    private AdvertisingIdFetcher(Context context) {
        super("SampleAdvertisingIdClient");
        start();
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Seeds the in-memory cache from preferences, so an unchanged id is not reported again
        // after a restart until it expires.
        cachedAdId = prefs.getString("aid", null);
    }

    private boolean isAdIdExpired(long expiredPeriod) {
        long lastApiAccessTime = prefs.getLong("api_access_time_ms", 0);
        // With no stored time the id never counts as expired, and reporting depends only on
        // whether the id differs from the cache.
        if (lastApiAccessTime == 0) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        // Example: stored at 1000 ms with a period of 500 ms, the id is expired from 1500 ms on,
        // and not expired at 1499 ms.
        if (currentTime >= lastApiAccessTime + expiredPeriod) {
            return true;
        }
        return false;
    }

    private boolean isSameAsCachedId(String aidStr) {
        if (cachedAdId == null) {
            return false;
        }
        // compareTo gives 0 exactly when the two strings are equal.
        return (cachedAdId.compareTo(aidStr) == 0);
    }

    private static AdvertisingIdFetcher instance;

    /**
     * @param contextHolder the holder supplying the {@link Context}, may be null
     * @return the instance of {@link AdvertisingIdFetcher}
     */
    public static AdvertisingIdFetcher getInstance(ContextHolder contextHolder) {
        if (instance == null) {
            // Only a holder that returns a real Context replaces the static appContext; otherwise
            // the earlier one is kept. The holder is ignored once the instance exists.
            if (contextHolder != null && contextHolder.getContext() instanceof Context) {
                appContext = (Context) contextHolder.getContext();
            }
            instance = new AdvertisingIdFetcher(appContext);
        }
        return instance;
    }

    /**
     * Obtain information about advertising id
     * @param expiredPeriod the period of time to use {@link #cachedAdId}
     * @return the actual {@link AdvertisingIdInfo} or null
     */
    public AdvertisingIdInfo getAdvertisingIdInfo(long expiredPeriod) {

        String aidStr = null;
        boolean limitAdTracking = false;

        AdvertisingIdClient.Info adInfo = null;
        try {
            // This Play services call blocks. Its three checked failures are logged and leave
            // adInfo null, which leads to a null return.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
        } catch (IOException e) {
            Log.w("AdvertisingIdFetcher", "IOException:"+e.getMessage(), e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.w("AdvertisingIdFetcher", "GooglePlayServicesRepairableException:"+e.getMessage(), e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.w("AdvertisingIdFetcher", "GooglePlayServicesNotAvailableException:"+e.getMessage(), e);
        }

        if(null != adInfo) {
            aidStr = adInfo.getId();
            limitAdTracking = adInfo.isLimitAdTrackingEnabled();
        }

        if (aidStr != null) {
            if (!isSameAsCachedId(aidStr) || isAdIdExpired(expiredPeriod)) {
                SharedPreferences.Editor editor = prefs.edit();
                // Each value is committed synchronously, and the time is written before the id;
                // writing the time restarts the expiry period from now.
                editor.putLong("api_access_time_ms", System.currentTimeMillis()).commit();

                editor.putString("aid", aidStr).commit();
                cachedAdId = aidStr;
                return new AdvertisingIdInfo(aidStr, limitAdTracking);
            }
        }
        return null;
    }

    /**
     * Used to return advertising id information
     */
    public static class AdvertisingIdInfo {
        AdvertisingIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
        public String getId() {
            return id;
        }
        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
        private String id;
        private boolean limitAdTracking;
    }
}
