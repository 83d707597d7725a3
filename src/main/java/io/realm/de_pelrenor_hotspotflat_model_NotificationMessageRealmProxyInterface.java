package io.realm;


/**
 * Accessors through which a managed copy of NotificationMessage reads and writes its fields (in the form the
 * Realm annotation processor gives them).
 */
public interface de_pelrenor_hotspotflat_model_NotificationMessageRealmProxyInterface {
    public Integer realmGet$id();
    public String realmGet$notificationMessage();
    public String realmGet$notificationStatus();
    public String realmGet$notificationTime();
    public String realmGet$notificationTitle();
    public void realmSet$id(Integer id);
    public void realmSet$notificationMessage(String notificationMessage);
    public void realmSet$notificationStatus(String notificationStatus);
    public void realmSet$notificationTime(String notificationTime);
    public void realmSet$notificationTitle(String notificationTitle);
}
