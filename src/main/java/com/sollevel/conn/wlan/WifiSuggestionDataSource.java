/*
 * Keeps one process-wide Room database for Wi-Fi suggestions: the first getInstance call builds
 * the holder, whose constructor opens the database file, and getDB then returns that same database
 * to every caller.
 */
package com.sollevel.conn.wlan;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sollevel.conn.wlan.data.WifiSuggestionDatabase;

/**
 * Manage the Room database that stores the Wi-Fi suggestions.
 *
 */
class WifiSuggestionDataSource {
    /**
     * Set by the first getInstance call; later calls return it and ignore the context they pass.
     */
    private static WifiSuggestionDataSource sInstance;
    private Context mContext;
    private WifiSuggestionDatabase mDB;

    private WifiSuggestionDataSource(Context context) {
        mContext = context;
        createDb(mContext);
    }

    private void createDb(Context context) {
        RoomDatabase.Builder<WifiSuggestionDatabase> builder = Room.databaseBuilder(context,
                WifiSuggestionDatabase.class, "wifisuggestion.db");
        // Lets DAO calls run on the main thread, which Room otherwise rejects with an exception.
        builder.allowMainThreadQueries();
        mDB = builder.build();
    }

    /**
     * Lazy instance creation.
     */
    public static WifiSuggestionDataSource getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WifiSuggestionDataSource(context);
        }

        return sInstance;
    }

    public WifiSuggestionDatabase getDB() {
        return mDB;
    }
}
