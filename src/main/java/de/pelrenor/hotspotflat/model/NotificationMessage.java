/*
 * Holds one notification message as a Realm model whose fields Gson fills from the JSON keys named
 * in each @SerializedName. The getters and setters delegate to the realmGet$/realmSet$ accessors,
 * so a Realm proxy overriding them handles storage, while a plain instance reads and writes the
 * fields directly. The id has a getter but no public setter, so outside deserialization it changes
 * only through realmSet$id.
 */
package de.pelrenor.hotspotflat.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.de_pelrenor_hotspotflat_model_NotificationMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class NotificationMessage implements RealmModel, de_pelrenor_hotspotflat_model_NotificationMessageRealmProxyInterface {
    /**
     * Gson matches the JSON key in the annotation, not the field name, so renaming a field here
     * does not change parsing but changing an annotation string does.
     */
    @SerializedName("id")
    private Integer id;
    @SerializedName("notificationMessage")
    private String notificationMessage;
    @SerializedName("notificationStatus")
    private String notificationStatus;
    @SerializedName("notificationTime")
    private String notificationTime;
    @SerializedName("notificationTitle")
    private String notificationTitle;

    public NotificationMessage() {
        // Realm proxies need their object context set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns null when no id was set, since the value is an Integer.
     */
    public Integer getId() {
        return realmGet$id();
    }

    public String getNotificationMessage() {
        return realmGet$notificationMessage();
    }

    public String getNotificationStatus() {
        return realmGet$notificationStatus();
    }

    public String getNotificationTime() {
        return realmGet$notificationTime();
    }

    public String getNotificationTitle() {
        return realmGet$notificationTitle();
    }

    public void setNotificationMessage(String notificationMessage) {
        realmSet$notificationMessage(notificationMessage);
    }

    public void setNotificationStatus(String notificationStatus) {
        realmSet$notificationStatus(notificationStatus);
    }

    public void setNotificationTime(String notificationTime) {
        realmSet$notificationTime(notificationTime);
    }

    public void setNotificationTitle(String notificationTitle) {
        realmSet$notificationTitle(notificationTitle);
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$notificationMessage() {
        return notificationMessage;
    }

    @Override
    public String realmGet$notificationStatus() {
        return notificationStatus;
    }

    @Override
    public String realmGet$notificationTime() {
        return notificationTime;
    }

    @Override
    public String realmGet$notificationTitle() {
        return notificationTitle;
    }

    @Override
    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public void realmSet$notificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    @Override
    public void realmSet$notificationStatus(String notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    @Override
    public void realmSet$notificationTime(String notificationTime) {
        this.notificationTime = notificationTime;
    }

    @Override
    public void realmSet$notificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

}
