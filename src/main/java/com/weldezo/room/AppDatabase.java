package com.weldezo.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The hotspots saved with the offline maps, one row per hotspot, with the city each belongs to.
 */
@Database(entities = HotspotRoom.class, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract HotspotDao hotspotDao();
}
