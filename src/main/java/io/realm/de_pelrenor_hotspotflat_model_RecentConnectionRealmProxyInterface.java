package io.realm;


/**
 * Accessors through which a managed copy of RecentConnection reads and writes its fields (in the form the
 * Realm annotation processor gives them).
 */
public interface de_pelrenor_hotspotflat_model_RecentConnectionRealmProxyInterface {
    public String realmGet$connName();
    public long realmGet$id();
    public boolean realmGet$isIPass();
    public void realmSet$connName(String connName);
    public void realmSet$id(long id);
    public void realmSet$isIPass(boolean isIPass);
}
