/*
 * Runs HotspotDao's queries against the HotspotRoom table. The constructor prepares an insert
 * adapter that binds the twelve fields of each HotspotRoom, plus a reusable delete-by-city
 * statement. Each method wraps its work in a Completable or Single. getAll maps each cursor row
 * back to a HotspotRoom, turning SQL NULL into null fields.
 */
package com.weldezo.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the HotspotRoom table. Each call returns a stream that does its work on the
 * subscribing thread; writes run in a transaction.
 */
public final class HotspotDao_Impl implements HotspotDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HotspotRoom> __insertionAdapterOfHotspotRoom;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForCity;

  public HotspotDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // bind must fill the placeholders in the same order as the column list in createQuery.
    // Reordering either one alone puts values into the wrong columns.
    this.__insertionAdapterOfHotspotRoom = new EntityInsertionAdapter<HotspotRoom>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `HotspotRoom` (`uid`,`SSID`,`siteType`,`siteName`,`latitude`,`longitude`,`city`,`state`,`country`,`siteAddress`,`distance`,`cityId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HotspotRoom value) {
        // uid is bound without a null check, so it must hold a value, matching the NOT NULL key
        // column.
        stmt.bindLong(1, value.getUid());
        bindString(stmt, 2, value.getSSID());
        bindString(stmt, 3, value.getSiteType());
        bindString(stmt, 4, value.getSiteName());
        bindDouble(stmt, 5, value.getLatitude());
        bindDouble(stmt, 6, value.getLongitude());
        bindString(stmt, 7, value.getCity());
        bindString(stmt, 8, value.getState());
        bindString(stmt, 9, value.getCountry());
        bindString(stmt, 10, value.getSiteAddress());
        bindDouble(stmt, 11, value.getDistance());
        // cityId may be null. Such a row is never removed by deleteAllForCity, because cityId = ?
        // is not true for NULL.
        if (value.getCityId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getCityId());
        }
      }
    };
    // A single compiled statement reused across calls. acquire and release in deleteAllForCity
    // hand it out and take it back.
    this.__preparedStmtOfDeleteAllForCity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM HotspotRoom WHERE cityId = ?";
      }
    };
  }

  /**
   * Null values go through bindNull, because the statement rejects a null passed to bindString.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Same null handling for the nullable REAL columns: latitude, longitude and distance.
   */
  private static void bindDouble(SupportSQLiteStatement stmt, int index, Double value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindDouble(index, value);
    }
  }

  @Override
  public Completable insertAllHotspots(final List<HotspotRoom> hotspots) {
    // Each subscription inserts the whole list again. The transaction makes the list
    // all-or-nothing: if one row fails, the rows already written are rolled back.
    return Completable.fromCallable(() -> {
      __db.beginTransaction();
      try {
        __insertionAdapterOfHotspotRoom.insert(hotspots);
        __db.setTransactionSuccessful();
        return null;
      } finally {
        __db.endTransaction();
      }
    });
  }

  @Override
  public Completable deleteAllForCity(final int cityId) {
    return Completable.fromCallable(() -> {
      // The shared statement is taken per run and released in finally, so it is free again even if
      // the delete throws.
      final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForCity.acquire();
      _stmt.bindLong(1, cityId);
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return null;
      } finally {
        __db.endTransaction();
        __preparedStmtOfDeleteAllForCity.release(_stmt);
      }
    });
  }

  @Override
  public Single<List<HotspotRoom>> getAll() {
    return Single.fromCallable(() -> {
      // No bound arguments. The query object comes from a pool and is returned by release in
      // finally.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM HotspotRoom", 0);
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Column positions are looked up by name rather than assumed from SELECT *. A missing
        // column throws IllegalArgumentException.
        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
        final int _cursorIndexOfSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "SSID");
        final int _cursorIndexOfSiteType = CursorUtil.getColumnIndexOrThrow(_cursor, "siteType");
        final int _cursorIndexOfSiteName = CursorUtil.getColumnIndexOrThrow(_cursor, "siteName");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
        final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
        final int _cursorIndexOfSiteAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "siteAddress");
        final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
        final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
        // Sized to the row count. An empty table yields an empty list rather than an error.
        final List<HotspotRoom> _result = new ArrayList<HotspotRoom>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          // Arguments follow the constructor's order. Each nullable column checks isNull first,
          // because getDouble and getInt return 0 for NULL, which would turn a missing value into
          // a real-looking zero.
          _result.add(new HotspotRoom(
              _cursor.getInt(_cursorIndexOfUid),
              _cursor.isNull(_cursorIndexOfSSID) ? null : _cursor.getString(_cursorIndexOfSSID),
              _cursor.isNull(_cursorIndexOfSiteType) ? null : _cursor.getString(_cursorIndexOfSiteType),
              _cursor.isNull(_cursorIndexOfSiteName) ? null : _cursor.getString(_cursorIndexOfSiteName),
              _cursor.isNull(_cursorIndexOfLatitude) ? null : _cursor.getDouble(_cursorIndexOfLatitude),
              _cursor.isNull(_cursorIndexOfLongitude) ? null : _cursor.getDouble(_cursorIndexOfLongitude),
              _cursor.isNull(_cursorIndexOfCity) ? null : _cursor.getString(_cursorIndexOfCity),
              _cursor.isNull(_cursorIndexOfState) ? null : _cursor.getString(_cursorIndexOfState),
              _cursor.isNull(_cursorIndexOfCountry) ? null : _cursor.getString(_cursorIndexOfCountry),
              _cursor.isNull(_cursorIndexOfSiteAddress) ? null : _cursor.getString(_cursorIndexOfSiteAddress),
              _cursor.isNull(_cursorIndexOfDistance) ? null : _cursor.getDouble(_cursorIndexOfDistance),
              _cursor.isNull(_cursorIndexOfCityId) ? null : _cursor.getInt(_cursorIndexOfCityId)));
        }
        return _result;
      } finally {
        // Closes the cursor and returns the query to its pool whether or not reading a row fails.
        _cursor.close();
        _statement.release();
      }
    });
  }
}
