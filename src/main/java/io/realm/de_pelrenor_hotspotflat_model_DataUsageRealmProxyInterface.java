package io.realm;


/**
 * Accessors through which a managed copy of DataUsage reads and writes its fields (in the form the
 * Realm annotation processor gives them).
 */
public interface de_pelrenor_hotspotflat_model_DataUsageRealmProxyInterface {
    public long realmGet$mobileUsage();
    public Long realmGet$timestamp();
    public long realmGet$wifiUsage();
    public void realmSet$mobileUsage(long mobileUsage);
    public void realmSet$timestamp(Long timestamp);
    public void realmSet$wifiUsage(long wifiUsage);
}
