/*
 * Runs the entitlement table's SQL for the EntitlementDao methods on a RoomDatabase. The
 * constructor prepares one insertion adapter and three shared statements once. Each write method
 * acquires its statement and runs it inside a transaction that is marked successful only after the
 * statement executes; in finally it ends the transaction and releases the statement for reuse.
 * getAll maps every cursor row back into an Entitlement, and booleans are kept as 1 and 0 in the
 * table.
 */
package com.sollevel.entitlements;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EntitlementDao_Impl implements EntitlementDao {
  private final RoomDatabase __db;

  // Binds the ten getters of an Entitlement to the ten placeholders of its insert statement, in
  // column order.
  private final EntityInsertionAdapter __insertionAdapterOfEntitlement;

  // Shared by deleteAllEntitlements and nukeTable, so those two methods do the same thing.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntitlements;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEntitlementById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEntitlementById;

  public EntitlementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntitlement = new EntityInsertionAdapter<Entitlement>(__db) {
      @Override
      public String createQuery() {
        // Because id is the primary key, OR REPLACE makes an insert with an existing id overwrite
        // that row instead of failing.
        return "INSERT OR REPLACE INTO `entitlement`(`id`,`title`,`description`,`networkPackValue`,`token`,`duration`,`validityType`,`startedAt`,`expireOn`,`active`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Entitlement value) {
        // String fields are bound as NULL when absent; the table declares id NOT NULL with no
        // default, so a null id makes the insert fail.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        stmt.bindLong(4, value.getNetworkPackValue());
        if (value.getToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getToken());
        }
        stmt.bindLong(6, value.getDuration());
        if (value.getValidityType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getValidityType());
        }
        if (value.getStartedAt() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStartedAt());
        }
        if (value.getExpireOn() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getExpireOn());
        }
        // Stored as 1 for true and 0 for false; getAll treats any nonzero value as true.
        final int _tmp;
        _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(10, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAllEntitlements = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from entitlement";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEntitlementById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from entitlement where id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEntitlementById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 takes the active flag and placeholder 2 the id, which is the order
        // updateEntitlementById binds them.
        final String _query = "update entitlement set active = ? where id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertEntitlement(Entitlement entitlement) {
    __db.beginTransaction();
    try {
      // Returns the rowid that SQLite reports for the new row, or -1 when SQLite reports that the
      // insert failed.
      long _result = __insertionAdapterOfEntitlement.insertAndReturnId(entitlement);
      // Without this flag endTransaction rolls back, so an exception from the insert leaves the
      // table unchanged.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllEntitlements() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntitlements.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so it is not reused while still
      // running.
      __preparedStmtOfDeleteAllEntitlements.release(_stmt);
    }
  }

  @Override
  public void nukeTable() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntitlements.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEntitlements.release(_stmt);
    }
  }

  @Override
  public int updateEntitlementById(String entitlementId, boolean active) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEntitlementById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = active ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      if (entitlementId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, entitlementId);
      }
      // Returns the number of rows changed: 0 if no row has that id, and at most 1 because id is
      // the primary key.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEntitlementById.release(_stmt);
    }
  }

  @Override
  public int deleteEntitlementById(String entitlementId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEntitlementById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null id binds NULL, and since id = NULL never matches, no row is deleted and 0 is
      // returned.
      if (entitlementId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, entitlementId);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEntitlementById.release(_stmt);
    }
  }

  @Override
  public List<Entitlement> getAll() {
    final String _sql = "select * from entitlement";
    // The query has no bind arguments; the pooled query object is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each lookup throws if the column is missing, so a schema without one of these columns
      // fails before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfNetworkPackValue = _cursor.getColumnIndexOrThrow("networkPackValue");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfValidityType = _cursor.getColumnIndexOrThrow("validityType");
      final int _cursorIndexOfStartedAt = _cursor.getColumnIndexOrThrow("startedAt");
      final int _cursorIndexOfExpireOn = _cursor.getColumnIndexOrThrow("expireOn");
      final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<Entitlement> _result = new ArrayList<Entitlement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Entitlement _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final long _tmpNetworkPackValue;
        _tmpNetworkPackValue = _cursor.getLong(_cursorIndexOfNetworkPackValue);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final String _tmpValidityType;
        _tmpValidityType = _cursor.getString(_cursorIndexOfValidityType);
        final String _tmpStartedAt;
        _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
        final String _tmpExpireOn;
        _tmpExpireOn = _cursor.getString(_cursorIndexOfExpireOn);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        // For example, a stored 1 becomes true and a stored 0 becomes false.
        _tmpActive = _tmp != 0;
        // Title goes before id here to match the parameter order of the Entitlement constructor.
        _item = new Entitlement(_tmpTitle,_tmpId,_tmpDescription,_tmpNetworkPackValue,_tmpToken,_tmpDuration,_tmpValidityType,_tmpStartedAt,_tmpExpireOn,_tmpActive);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to its pool even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
