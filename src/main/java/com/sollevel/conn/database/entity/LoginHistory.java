/*
 * Holds one login history record that Room stores as a row of amionHistory and that Gson can
 * serialize, with cloc and kloc as the JSON keys of the two hash fields. Values are set once
 * through the constructor and only read afterwards, since the class has no setters.
 */
package com.sollevel.conn.database.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "amionHistory")
public class LoginHistory {
    /**
     * The timestamp is the row key, so two records with the same timestamp cannot both be stored;
     * the DAO's insert replaces the older one.
     */
    @PrimaryKey
    @NonNull
    private long timestamp;

    private long ttl;

    private int errorCode;

    @SerializedName("cloc")
    private String clocHash;

    @SerializedName("kloc")
    private String klocHash;

    private String ssid;

    private String authMethod;

    public LoginHistory(final String ssid, final String authMethod, final long timestamp, final long ttl,
                        final int errorCode, final String clocHash, final String klocHash) {
        this.ssid = ssid;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.errorCode = errorCode;
        this.clocHash = clocHash;
        this.klocHash = klocHash;
        this.authMethod = authMethod;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public String getClocHash() {
        return clocHash;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getKlocHash() {
        return klocHash;
    }

    public String getSsid() {
        return ssid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTtl() {
        return ttl;
    }

    @Override
    public String toString() {
        // Prints every field except timestamp and quotes the string fields, so a null shows as
        // "null" inside quotes.
        return "LoginHistory{" +
                "ttl=" + ttl +
                ", clocHash=\"" + clocHash + '\"' +
                ", klocHash=\"" + klocHash + '\"' +
                ", ssid=\"" + ssid + '\"' +
                ", errorCode=" + errorCode +
                ", authMethod=\"" + authMethod + "\"" +
                '}';
    }
}
