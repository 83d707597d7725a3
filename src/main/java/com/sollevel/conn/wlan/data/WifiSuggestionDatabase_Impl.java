/*
 * Defines the Room database that holds one table, wifisuggestion, keyed by ssid. The framework
 * calls createOpenHelper, whose delegate creates or drops that table, checks its schema after a
 * migration, and forwards create and open events to registered callbacks. getWifiSuggestionDao
 * lazily builds one DAO that all threads share. clearAllTables empties the table off the main
 * thread.
 */
package com.sollevel.conn.wlan.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class WifiSuggestionDatabase_Impl extends WifiSuggestionDatabase {
  /**
   * Written only under the lock in getWifiSuggestionDao; volatile so that the unlocked first read
   * sees a fully built DAO.
   */
  private volatile WifiSuggestionDao _wifiSuggestionDao;

  @Override
  public void clearAllTables() {
    // Fails on the main thread, because the delete, checkpoint and VACUUM below are blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `wifisuggestion`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint folds the write-ahead log back into the main file. SQLite rejects VACUUM
      // inside a transaction, so if an outer transaction is still open on this connection, the
      // file is simply not shrunk.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of queries on wifisuggestion are told when this table changes.
    return new InvalidationTracker(this, "wifisuggestion");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version. The two strings passed after the delegate are
    // compared with the row that createAllTables writes, to decide whether the stored schema
    // matches.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ssid is the primary key, so a second row with the same ssid conflicts. Only security may
        // be null; flags and timestamps are stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wifisuggestion` (`ssid` TEXT NOT NULL, `security` TEXT, `created_at` INTEGER NOT NULL, `is_metered` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `requires_appinteraction` INTEGER NOT NULL, `requires_userinteraction` INTEGER NOT NULL, `is_hidden` INTEGER NOT NULL, `last_connected_at` INTEGER NOT NULL, `removed` INTEGER NOT NULL, PRIMARY KEY(`ssid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one hash row, which later opens compare
        // against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"550b0494a4d925736a86b23a723af8a8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `wifisuggestion`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the callbacks run, so listeners can already use the database from onOpen.
        mDatabase = _db;
        // Prepares change tracking on this connection before any callback can write through it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected schema. The last Column argument is the primary-key position: 1
        // for ssid, 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsWifisuggestion = new HashMap<String, TableInfo.Column>(10);
        _columnsWifisuggestion.put("ssid", new TableInfo.Column("ssid", "TEXT", true, 1));
        _columnsWifisuggestion.put("security", new TableInfo.Column("security", "TEXT", false, 0));
        _columnsWifisuggestion.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
        _columnsWifisuggestion.put("is_metered", new TableInfo.Column("is_metered", "INTEGER", true, 0));
        _columnsWifisuggestion.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsWifisuggestion.put("requires_appinteraction", new TableInfo.Column("requires_appinteraction", "INTEGER", true, 0));
        _columnsWifisuggestion.put("requires_userinteraction", new TableInfo.Column("requires_userinteraction", "INTEGER", true, 0));
        _columnsWifisuggestion.put("is_hidden", new TableInfo.Column("is_hidden", "INTEGER", true, 0));
        _columnsWifisuggestion.put("last_connected_at", new TableInfo.Column("last_connected_at", "INTEGER", true, 0));
        _columnsWifisuggestion.put("removed", new TableInfo.Column("removed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWifisuggestion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWifisuggestion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWifisuggestion = new TableInfo("wifisuggestion", _columnsWifisuggestion, _foreignKeysWifisuggestion, _indicesWifisuggestion);
        // Reads the real table. Any difference in columns, types, nullability, keys or indices
        // throws, so the open is aborted rather than running on a mismatched table.
        final TableInfo _existingWifisuggestion = TableInfo.read(_db, "wifisuggestion");
        if (! _infoWifisuggestion.equals(_existingWifisuggestion)) {
          throw new IllegalStateException("Migration didn't properly handle wifisuggestion(com.sollevel.conn.wlan.data.WifiSuggestionData).\n"
                  + " Expected:\n" + _infoWifisuggestion + "\n"
                  + " Found:\n" + _existingWifisuggestion);
        }
      }
    }, "550b0494a4d925736a86b23a723af8a8", "f3604e7095505b2f591c95a454d5822b");
    // Carries the database name and this callback, so the delegate above receives every open,
    // create and migrate event.
    final SupportSQLiteOpenHelper.Configuration.Builder builderBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    builderBuilder.name(configuration.name)
        .callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _configuration = builderBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_configuration);
    return _helper;
  }

  @Override
  public WifiSuggestionDao getWifiSuggestionDao() {
    // Fast path with no lock once the DAO exists. The second null check inside the lock stops two
    // racing threads from both building one.
    if (_wifiSuggestionDao != null) {
      return _wifiSuggestionDao;
    } else {
      synchronized(this) {
        if(_wifiSuggestionDao == null) {
          _wifiSuggestionDao = new WifiSuggestionDao_Impl(this);
        }
        return _wifiSuggestionDao;
      }
    }
  }
}
