/*
 * Builds the Room database behind two tables, prp_data and prp_config, and gives out one lazily
 * created DAO for each. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and
 * checks the schema, and hands it to the configured SQLite open helper factory under the
 * configured name. The invalidation tracker watches both tables. clearAllTables empties them in
 * one transaction. Each DAO is kept in a volatile field and built under a lock on this database,
 * so every caller gets the same instance for the life of the database.
 */
package com.sollevel.auth.prp.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class AuthDatabase_Impl extends AuthDatabase {
  /**
   * Cached DAO for prp_data; volatile so the unlocked read in getPRPDataDao sees a fully built
   * instance.
   */
  private volatile PRPDataDao _pRPDataDao;

  /**
   * Cached DAO for prp_config, published the same way as the prp_data DAO.
   */
  private volatile PRPBlobDao _pRPBlobDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is given schema version 1, and the two hash strings after it are the identity
    // hashes that Room compares with the value stored in room_master_table when the file is
    // opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Rows are keyed by id. blob_id is a non-null integer with the same name as the prp_config
        // key, but no foreign key ties the two tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_data` (`id` INTEGER NOT NULL, `ssid` TEXT, `uid` TEXT, `uid_type` TEXT, `wildcard` TEXT, `blob_id` INTEGER NOT NULL, `method` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_config` (`blob_id` INTEGER NOT NULL, `blob_val` TEXT, PRIMARY KEY(`blob_id`))");
        // The master table holds the schema hash so a later open can tell whether the file matches
        // this schema; INSERT OR REPLACE keeps a single row at its fixed id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1f96352a0d3aa06116e68ccb7d5c69e\")");
      }

      // Drops only the two entity tables and leaves room_master_table in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `prp_data`");
        _db.execSQL("DROP TABLE IF EXISTS `prp_config`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop runs only when a list
        // exists.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open handle is stored before the invalidation tracker is set up, so the tracker and
        // later queries use this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Checks each table against the expected layout. TableInfo.Column takes name, type, not-null
      // flag and primary-key position; for example id is a non-null INTEGER at key position 1,
      // while ssid is nullable TEXT at position 0, which means it is not part of the key.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPrpData = new HashMap<String, TableInfo.Column>(7);
        _columnsPrpData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPrpData.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsPrpData.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsPrpData.put("uid_type", new TableInfo.Column("uid_type", "TEXT", false, 0));
        _columnsPrpData.put("wildcard", new TableInfo.Column("wildcard", "TEXT", false, 0));
        _columnsPrpData.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 0));
        _columnsPrpData.put("method", new TableInfo.Column("method", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpData = new TableInfo("prp_data", _columnsPrpData, _foreignKeysPrpData, _indicesPrpData);
        final TableInfo _existingPrpData = TableInfo.read(_db, "prp_data");
        // The comparison covers columns, foreign keys and indices as read from the file, so an
        // extra or retyped column fails and the exception reports both layouts.
        if (! _infoPrpData.equals(_existingPrpData)) {
          throw new IllegalStateException("Migration didn't properly handle prp_data(com.sollevel.auth.prp.database.PRPData).\n"
                  + " Expected:\n" + _infoPrpData + "\n"
                  + " Found:\n" + _existingPrpData);
        }
        // Same check for prp_config, whose only key column is blob_id.
        final HashMap<String, TableInfo.Column> _columnsPrpConfig = new HashMap<String, TableInfo.Column>(2);
        _columnsPrpConfig.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 1));
        _columnsPrpConfig.put("blob_val", new TableInfo.Column("blob_val", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpConfig = new TableInfo("prp_config", _columnsPrpConfig, _foreignKeysPrpConfig, _indicesPrpConfig);
        final TableInfo _existingPrpConfig = TableInfo.read(_db, "prp_config");
        if (! _infoPrpConfig.equals(_existingPrpConfig)) {
          throw new IllegalStateException("Migration didn't properly handle prp_config(com.sollevel.auth.prp.database.PRPBlobData).\n"
                  + " Expected:\n" + _infoPrpConfig + "\n"
                  + " Found:\n" + _existingPrpConfig);
        }
      }
    }, "d1f96352a0d3aa06116e68ccb7d5c69e", "7336fc1c79f3a4f6c93146777d2e95c6");
    // config.name is the name or path given to the Room builder, so the helper opens that file.
    final SupportSQLiteOpenHelper.Configuration _configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_configuration);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Queries on either table register with this tracker, and writes to them notify its observers.
    return new InvalidationTracker(this, "prp_data","prp_config");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes and VACUUM below can be slow.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `prp_data`");
      _db.execSQL("DELETE FROM `prp_config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs. VACUUM runs only when no outer
      // transaction is still open, because SQLite will not vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PRPDataDao getPRPDataDao() {
    // Double-checked locking: the unlocked read serves the usual case, and the recheck inside the
    // lock stops two threads from each building a DAO.
    if (_pRPDataDao != null) {
      return _pRPDataDao;
    } else {
      synchronized(this) {
        if(_pRPDataDao == null) {
          _pRPDataDao = new PRPDataDao_Impl(this);
        }
        return _pRPDataDao;
      }
    }
  }

  @Override
  public PRPBlobDao getPRPBlobDao() {
    // Same locked lazy creation as getPRPDataDao, for the prp_config DAO.
    if (_pRPBlobDao != null) {
      return _pRPBlobDao;
    } else {
      synchronized(this) {
        if(_pRPBlobDao == null) {
          _pRPBlobDao = new PRPBlobDao_Impl(this);
        }
        return _pRPBlobDao;
      }
    }
  }
}
