/*
 * Describes one row of the wifisuggestion table, holding the SSID as primary key, its security
 * type and the attributes used when connecting, with each field tied to a named column. The fields
 * are package-visible so the DAO in this package can set them directly, and getters expose them to
 * other code.
 */
package com.sollevel.conn.wlan.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

// Used Room persistence library
// to add/remove/marking the non-removal of Wifi Suggestion
// this is just a data class to define the table and the additional attributes apart from ssid, security type that needs to be cared by the app when
// connecting to a Wifi network
@Entity(tableName = "wifisuggestion")
public class WifiSuggestionData {
    /**
     * Takes every column except removed, so a new suggestion always starts as not removed, and
     * code reading a stored row must set isRemoved afterwards.
     */
    public WifiSuggestionData(String ssid, String securityType, long createdAt, int priority, boolean isMetered, boolean isAppInteractionRequired, boolean isUserInteractionRequired, boolean isHidden, long lastConnectedAt) {
        this.ssid = ssid;
        this.securityType = securityType;
        this.createdAt = createdAt;
        this.isMetered = isMetered;
        this.priority = priority;
        this.isAppInteractionRequired = isAppInteractionRequired;
        this.isUserInteractionRequired = isUserInteractionRequired;
        this.isHidden = isHidden;
        this.lastConnectedAt = lastConnectedAt;
        this.isRemoved = false;
    }

    /**
     * As the primary key, it allows only one suggestion per SSID, and inserting an existing SSID
     * through the DAO replaces the old row.
     */
    @PrimaryKey
    @NonNull
    String ssid;

    @ColumnInfo(name = "security")
    String securityType;

    @ColumnInfo(name = "created_at")
    long createdAt;

    @ColumnInfo(name = "is_metered")
    boolean isMetered;

    @ColumnInfo(name = "priority")
    int priority;

    @ColumnInfo(name = "requires_appinteraction")
    boolean isAppInteractionRequired;

    @ColumnInfo(name = "requires_userinteraction")
    boolean isUserInteractionRequired;

    @ColumnInfo(name = "is_hidden")
    boolean isHidden;

    @ColumnInfo(name = "last_connected_at")
    long lastConnectedAt;

    /**
     * Soft-delete flag stored as 1 or 0, which hides a suggestion from the filtered queries
     * without deleting its row.
     */
    @ColumnInfo(name = "removed")
    boolean isRemoved;

    @NonNull
    public String getSSID() {
        return ssid;
    }

    public String getSecurityType() {
        return securityType;
    }
    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastConnectedAt() {
        return lastConnectedAt;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isAppInteractionRequired() {
        return isAppInteractionRequired;
    }

    public boolean isMetered() {
        return isMetered;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isUserInteractionRequired() {
        return isUserInteractionRequired;
    }

    public boolean isRemoved() {
        return isRemoved;
    }
}
