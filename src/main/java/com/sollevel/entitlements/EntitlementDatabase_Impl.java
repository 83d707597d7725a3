/*
 * Supplies the concrete Room database for the single entitlement table. createOpenHelper gives
 * Room a version-1 delegate that creates and drops the schema, checks an opened file against the
 * expected column layout, and forwards create and open events to registered callbacks. The open
 * helper comes from the configuration's factory under the configured file name. getEntitlementDao
 * creates one DAO lazily and hands the same one to every caller.
 */
package com.sollevel.entitlements;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EntitlementDatabase_Impl extends EntitlementDatabase {
  // Volatile so that a thread reading it outside the lock in getEntitlementDao sees a fully built
  // DAO.
  private volatile EntitlementDao _entitlementDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the two strings after the delegate are identity hashes, and the first is
    // the same value that createAllTables stores in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Must agree with the expected columns in validateMigration, including NOT NULL on id,
        // networkPackValue, duration and active.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `entitlement` (`id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `networkPackValue` INTEGER NOT NULL, `token` TEXT, `duration` INTEGER NOT NULL, `validityType` TEXT, `startedAt` TEXT, `expireOn` TEXT, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e08b27e30fea1c9a3ecb43cee74ba462\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `entitlement`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, which is why it is checked first.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker starts and before the callbacks run, so both see the open
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives the name, the type, whether it is NOT NULL, and its primary key
        // position, which is 1 only for id.
        final HashMap<String, TableInfo.Column> _columnsEntitlement = new HashMap<String, TableInfo.Column>(10);
        _columnsEntitlement.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsEntitlement.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsEntitlement.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsEntitlement.put("networkPackValue", new TableInfo.Column("networkPackValue", "INTEGER", true, 0));
        _columnsEntitlement.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsEntitlement.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsEntitlement.put("validityType", new TableInfo.Column("validityType", "TEXT", false, 0));
        _columnsEntitlement.put("startedAt", new TableInfo.Column("startedAt", "TEXT", false, 0));
        _columnsEntitlement.put("expireOn", new TableInfo.Column("expireOn", "TEXT", false, 0));
        _columnsEntitlement.put("active", new TableInfo.Column("active", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEntitlement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEntitlement = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEntitlement = new TableInfo("entitlement", _columnsEntitlement, _foreignKeysEntitlement, _indicesEntitlement);
        final TableInfo _existingEntitlement = TableInfo.read(_db, "entitlement");
        // Any difference in columns, types, nullability, key, foreign keys or indices throws here,
        // so changing the fields of Entitlement needs matching changes in this map and in
        // createAllTables.
        if (! _infoEntitlement.equals(_existingEntitlement)) {
          throw new IllegalStateException("Migration didn't properly handle entitlement(com.sollevel.entitlements.Entitlement).\n"
                  + " Expected:\n" + _infoEntitlement + "\n"
                  + " Found:\n" + _existingEntitlement);
        }
      }
    }, "e08b27e30fea1c9a3ecb43cee74ba462", "79a3828c9df23b65c66e4f03b586ea2a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "entitlement");
  }

  @Override
  public void clearAllTables() {
    // Room's main-thread check; it passes when the builder allowed main-thread queries, as
    // EntitlementDbCreator does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `entitlement`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the delete commits, and VACUUM runs only when no outer
      // transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EntitlementDao getEntitlementDao() {
    if (_entitlementDao != null) {
      return _entitlementDao;
    } else {
      // Double-checked: the second null test under the lock keeps two threads from each creating a
      // DAO.
      synchronized(this) {
        if(_entitlementDao == null) {
          _entitlementDao = new EntitlementDao_Impl(this);
        }
        return _entitlementDao;
      }
    }
  }
}
