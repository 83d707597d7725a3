/*
 * Opens and manages the SQLite database behind AppDatabase. createOpenHelper builds an open helper
 * whose callback creates, drops and validates the HotspotRoom table and records a schema identity
 * hash. The invalidation tracker watches that one table. hotspotDao hands out one shared
 * HotspotDao_Impl. clearAllTables empties the table inside a transaction and then compacts the
 * file.
 */
package com.weldezo.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room implementation of the database: schema version 1 with the single table HotspotRoom.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so that the double-checked lazy creation in hotspotDao shows a fully built object to
   * other threads.
   */
  private volatile HotspotDao _hotspotDao;

  @Override
  public void clearAllTables() {
    // Rejects a call from the main thread, where Room refuses blocking database work unless the
    // database is configured to allow it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `HotspotRoom`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM run after the transaction ends even if the delete failed. VACUUM
      // cannot run inside an SQLite transaction, so the inTransaction check skips it while a
      // caller's outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names the one table whose changes Room tracks, so that observers of HotspotRoom can be
    // notified after writes.
    return new InvalidationTracker(this, "HotspotRoom");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version, compared with the version of the stored database when it is
    // opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uid is the primary key; every other column may be null, as in HotspotRoom.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HotspotRoom` (`uid` INTEGER NOT NULL, `SSID` TEXT, `siteType` TEXT, `siteName` TEXT, `latitude` REAL, `longitude` REAL, `city` TEXT, `state` TEXT, `country` TEXT, `siteAddress` TEXT, `distance` REAL, `cityId` INTEGER, PRIMARY KEY(`uid`))");
        // room_master_table keeps the schema identity hash under the fixed id 42. On open, Room
        // compares it with the hash passed to the open helper to detect a changed schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ef82ea92838bbfe59ad234dde92ed76f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Removes the table so that createAllTables can build it again; no rows survive this.
        _db.execSQL("DROP TABLE IF EXISTS `HotspotRoom`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks registered on the database builder get onCreate only when the database file is
        // first created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is initialised and before
        // callbacks run, since both use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the expected table: column name, type, not-null flag and primary key position,
        // with uid the only key, at position 1. The table as found after a migration must equal
        // this. Any difference, including an extra column, fails the open with
        // IllegalStateException showing both shapes.
        final HashMap<String, TableInfo.Column> _columnsHotspotRoom = new HashMap<String, TableInfo.Column>(12);
        _columnsHotspotRoom.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsHotspotRoom.put("SSID", new TableInfo.Column("SSID", "TEXT", false, 0));
        _columnsHotspotRoom.put("siteType", new TableInfo.Column("siteType", "TEXT", false, 0));
        _columnsHotspotRoom.put("siteName", new TableInfo.Column("siteName", "TEXT", false, 0));
        _columnsHotspotRoom.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsHotspotRoom.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsHotspotRoom.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsHotspotRoom.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsHotspotRoom.put("country", new TableInfo.Column("country", "TEXT", false, 0));
        _columnsHotspotRoom.put("siteAddress", new TableInfo.Column("siteAddress", "TEXT", false, 0));
        _columnsHotspotRoom.put("distance", new TableInfo.Column("distance", "REAL", false, 0));
        _columnsHotspotRoom.put("cityId", new TableInfo.Column("cityId", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHotspotRoom = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHotspotRoom = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHotspotRoom = new TableInfo("HotspotRoom", _columnsHotspotRoom, _foreignKeysHotspotRoom, _indicesHotspotRoom);
        final TableInfo _existingHotspotRoom = TableInfo.read(_db, "HotspotRoom");
        if (! _infoHotspotRoom.equals(_existingHotspotRoom)) {
          throw new IllegalStateException("Migration didn't properly handle HotspotRoom(com.weldezo.room.HotspotRoom).\n"
                  + " Expected:\n" + _infoHotspotRoom + "\n"
                  + " Found:\n" + _existingHotspotRoom);
        }
      }
    }, "ef82ea92838bbfe59ad234dde92ed76f", "ef82ea92838bbfe59ad234dde92ed76f");
    // The helper uses the caller's context and file name, with the callback above driving
    // creation, migration and validation.
    final SupportSQLiteOpenHelper.Configuration.Builder builderBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    builderBuilder.name(configuration.name)
        .callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _configuration = builderBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_configuration);
    return _helper;
  }

  @Override
  public HotspotDao hotspotDao() {
    // Fast path without locking once the DAO exists. The second null check under the lock stops
    // two threads from each building one.
    if (_hotspotDao != null) {
      return _hotspotDao;
    } else {
      synchronized(this) {
        if(_hotspotDao == null) {
          _hotspotDao = new HotspotDao_Impl(this);
        }
        return _hotspotDao;
      }
    }
  }
}
