/*
 * Immutable row of the entitlement table: the package-private constructor sets every field once,
 * and the getters only read them, which is how EntitlementDao_Impl binds insert parameters. Start
 * and expiry times stay as the strings stored in the table, and nothing here parses them.
 */
package com.sollevel.entitlements;

import com.cytaren.proguard.NonObfuscateable;

/**
 *
 * Here we use androidx.room as a interface for accessing {@link EntitlementDatabase}
 * This class is the Pojo class for Room table entitlement
 */

public class Entitlement implements NonObfuscateable {
    /**
     * Primary key of the table; inserting another entitlement with the same id replaces this row.
     */
    private String id;
    private String title;
    private String description;
    private long networkPackValue;
    private String token;
    private long duration;
    private String validityType;
    private String startedAt;
    private String expireOn;
    private boolean active;

    /**
     * Takes title before id, unlike the field order; getAll in EntitlementDao_Impl passes them in
     * this order, and any other caller must do the same.
     */
    Entitlement(String title, String id, String description, long networkPackValue, String token, long duration, String validityType, String startedAt, String expireOn, boolean active) {
        this.title = title;
        this.id = id;
        this.description = description;
        this.networkPackValue = networkPackValue;
        this.token = token;
        this.duration = duration;
        this.validityType = validityType;
        this.startedAt = startedAt;
        this.expireOn = expireOn;
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    public String getExpireOn() {
        return expireOn;
    }

    public String getId() {
        return id;
    }

    public long getNetworkPackValue() {
        return networkPackValue;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public String getValidityType() {
        return validityType;
    }

    public boolean isActive() {
        return active;
    }
}
