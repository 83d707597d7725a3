/*
 * Room database at schema version 1, holding only the wifisuggestion table and providing its DAO.
 */
package com.sollevel.conn.wlan.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

// implementatin of the database using room
@Database(entities = WifiSuggestionData.class, version = 1)
public abstract class WifiSuggestionDatabase extends RoomDatabase {
    public static final String DATABASE_NAME = "wifisuggestion.db";

    public abstract WifiSuggestionDao getWifiSuggestionDao();
}
