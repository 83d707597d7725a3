package com.sollevel.entitlements;

import androidx.room.RoomDatabase;

/**
 *
 * Here we use androidx.room as a interface for setting up a sqlite database for accessing entitlement data
 * This class is the abstract class for Room database
 */

public abstract class EntitlementDatabase extends RoomDatabase {

    // Database name
    public static final String DATABASE_NAME = "entitlement-info.db";
    /**
     * EntitlementDatabase_Impl creates one DAO lazily and returns it on every call.
     */
    public abstract EntitlementDao getEntitlementDao();
}
