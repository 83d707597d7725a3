/*
 * Holds one data-usage sample, a timestamp with a mobile and a Wi-Fi count, as a Realm model. The
 * public getters and setters never touch the fields directly but go through the
 * realmGet$/realmSet$ accessors, so a Realm proxy subclass that overrides those accessors sees
 * every read and write. On a plain instance the accessors just read and write the three fields
 * below.
 */
package de.pelrenor.hotspotflat.model;

import io.realm.RealmModel;
import io.realm.de_pelrenor_hotspotflat_model_DataUsageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class DataUsage implements RealmModel, de_pelrenor_hotspotflat_model_DataUsageRealmProxyInterface {
    /**
     * Stored as a boxed Long, while getTimestamp and setTimestamp use a primitive long, so the
     * value is boxed on write and unboxed on read.
     */
    private Long timestamp;
    private long mobileUsage;
    private long wifiUsage;

    public DataUsage() {
        // Realm proxies need their object context set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Injects the proxy context first and only then sets all three values through the realmSet$
     * accessors, so a proxy instance records them in the same way as later setter calls.
     */
    public DataUsage(long timestamp, long mobileUsage, long wifiUsage) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$timestamp(timestamp);
        realmSet$mobileUsage(mobileUsage);
        realmSet$wifiUsage(wifiUsage);
    }

    public long getMobileUsage() {
        return realmGet$mobileUsage();
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public long getWifiUsage() {
        return realmGet$wifiUsage();
    }

    public void setMobileUsage(long mobileUsage) {
        realmSet$mobileUsage(mobileUsage);
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public void setWifiUsage(long wifiUsage) {
        realmSet$wifiUsage(wifiUsage);
    }

    @Override
    public long realmGet$mobileUsage() {
        return mobileUsage;
    }

    @Override
    public Long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public long realmGet$wifiUsage() {
        return wifiUsage;
    }

    @Override
    public void realmSet$mobileUsage(long mobileUsage) {
        this.mobileUsage = mobileUsage;
    }

    public void realmSet$timestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$wifiUsage(long wifiUsage) {
        this.wifiUsage = wifiUsage;
    }

}
