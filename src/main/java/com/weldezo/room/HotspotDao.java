package com.weldezo.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

/**
 * Reads and writes the saved hotspots. Nothing runs until the returned stream is subscribed.
 */
@Dao
public interface HotspotDao {
    @Query("SELECT * FROM HotspotRoom")
    Single<List<HotspotRoom>> getAll();

    /**
     * A row whose uid is already stored replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAllHotspots(List<HotspotRoom> hotspots);

    @Query("DELETE FROM HotspotRoom WHERE cityId = :cityId")
    Completable deleteAllForCity(int cityId);
}
