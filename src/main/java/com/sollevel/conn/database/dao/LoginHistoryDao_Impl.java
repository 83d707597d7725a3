/*
 * Stores and queries login history rows in the SQLite table amionHistory through Room. The
 * constructor prepares one insertion adapter and three reusable delete statements on the same
 * RoomDatabase. Each write method runs its statement inside a transaction and then releases the
 * shared statement. The read methods acquire a pooled RoomSQLiteQuery, walk the resulting Cursor
 * and release both in a finally block. Rows are mapped to and from LoginHistory through its
 * getters and its seven-argument constructor, whose parameter order differs from the table's
 * column order.
 */
package com.sollevel.conn.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.sollevel.conn.database.entity.LoginHistory;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LoginHistoryDao_Impl implements LoginHistoryDao {
  // Database that every statement below is compiled against and every transaction runs on.
  private final RoomDatabase __db;

  // Binds one LoginHistory into the insert statement; it is created once and reused by every
  // insertHistory call.
  private final EntityInsertionAdapter __insertionAdapterOfLoginHistory;

  // Each SharedSQLiteStatement is compiled once and handed out by acquire, and a caller must
  // release it so the next acquire can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredEntries;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLowPrioErrorCodes;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public LoginHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLoginHistory = new EntityInsertionAdapter<LoginHistory>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets the timestamp primary key decide duplicates: inserting a second entry
        // with timestamp 5000 deletes the stored row with 5000 and keeps the new one instead of
        // failing.
        return "INSERT OR REPLACE INTO `amionHistory`(`timestamp`,`clocHash`,`klocHash`,`authMethod`,`ssid`,`errorCode`,`ttl`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LoginHistory value) {
        // Placeholder positions follow the column list in the query, from 1 for timestamp to 7 for
        // ttl. The four string columns are bound as SQL NULL when their getter returns null, while
        // the numeric fields are primitives and are bound directly.
        stmt.bindLong(1, value.getTimestamp());
        if (value.getClocHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getClocHash());
        }
        if (value.getKlocHash() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKlocHash());
        }
        if (value.getAuthMethod() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAuthMethod());
        }
        if (value.getSsid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSsid());
        }
        stmt.bindLong(6, value.getErrorCode());
        stmt.bindLong(7, value.getTtl());
      }
    };
    // Uses strict less-than, so a row whose ttl equals the argument survives.
    this.__preparedStmtOfDeleteExpiredEntries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from amionHistory where ttl < ?";
        return _query;
      }
    };
    // Matches one exact errorCode, not a range of codes.
    this.__preparedStmtOfDeleteLowPrioErrorCodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from amionHistory where errorCode = ?";
        return _query;
      }
    };
    // Has no WHERE clause, so every row is removed.
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from amionHistory";
        return _query;
      }
    };
  }

  @Override
  public void insertHistory(LoginHistory loginHistory) {
    // Because the insert runs in a transaction, a failure inside insert skips
    // setTransactionSuccessful, and endTransaction then rolls the write back instead of committing
    // it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLoginHistory.insert(loginHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteExpiredEntries(long ttl) {
    // The statement is acquired before the transaction begins and released in the finally only
    // after endTransaction, so it is returned even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredEntries.acquire();
    __db.beginTransaction();
    try {
      // Example: with ttl 5000, rows storing ttl 4999 are deleted and rows storing 5000 or more
      // stay.
      _stmt.bindLong(1, ttl);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteExpiredEntries.release(_stmt);
    }
  }

  @Override
  public void deleteLowPrioErrorCodes(int lowerPrioErrorCode) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLowPrioErrorCodes.acquire();
    __db.beginTransaction();
    try {
      // The int widens to long for binding; a code of 3 deletes only rows whose errorCode is
      // exactly 3.
      _stmt.bindLong(1, lowerPrioErrorCode);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLowPrioErrorCodes.release(_stmt);
    }
  }

  @Override
  public void nukeTable() {
    // Follows the same acquire, transaction and release order as deleteExpiredEntries, with
    // nothing to bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public List<LoginHistory> getAll() {
    final String _sql = "select * from amionHistory";
    // Uses zero arguments because the query has no placeholders; the query is released in the
    // finally so the pooled object can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if the result lacks any of them.
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfClocHash = _cursor.getColumnIndexOrThrow("clocHash");
      final int _cursorIndexOfKlocHash = _cursor.getColumnIndexOrThrow("klocHash");
      final int _cursorIndexOfAuthMethod = _cursor.getColumnIndexOrThrow("authMethod");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndexOrThrow("errorCode");
      final int _cursorIndexOfTtl = _cursor.getColumnIndexOrThrow("ttl");
      // The list is presized to the row count, so an empty table gives an empty list, not null.
      final List<LoginHistory> _result = new ArrayList<LoginHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LoginHistory _item;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpClocHash;
        _tmpClocHash = _cursor.getString(_cursorIndexOfClocHash);
        final String _tmpKlocHash;
        _tmpKlocHash = _cursor.getString(_cursorIndexOfKlocHash);
        final String _tmpAuthMethod;
        _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final int _tmpErrorCode;
        _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        final long _tmpTtl;
        _tmpTtl = _cursor.getLong(_cursorIndexOfTtl);
        // Arguments go in constructor order (ssid, authMethod, timestamp, ttl, errorCode,
        // clocHash, klocHash), not in column order.
        _item = new LoginHistory(_tmpSsid,_tmpAuthMethod,_tmpTimestamp,_tmpTtl,_tmpErrorCode,_tmpClocHash,_tmpKlocHash);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getAllCount() {
    final String _sql = "select COUNT(*) from amionHistory";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // Yields 0 if the cursor has no first row; otherwise it reads the single count column.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LoginHistory> getLoginHistory(String ssid, String authMethod) {
    // Both conditions must match, so only rows for that exact ssid and authMethod pair come back.
    final String _sql = "select * from amionHistory where ssid = ? and authMethod =? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument is bound as SQL NULL. Since "= NULL" is never true in SQL, passing null for
    // either one returns an empty list, even for rows stored with null in that column.
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    _argIndex = 2;
    if (authMethod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, authMethod);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Row mapping and cursor cleanup repeat getAll exactly.
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfClocHash = _cursor.getColumnIndexOrThrow("clocHash");
      final int _cursorIndexOfKlocHash = _cursor.getColumnIndexOrThrow("klocHash");
      final int _cursorIndexOfAuthMethod = _cursor.getColumnIndexOrThrow("authMethod");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndexOrThrow("errorCode");
      final int _cursorIndexOfTtl = _cursor.getColumnIndexOrThrow("ttl");
      final List<LoginHistory> _result = new ArrayList<LoginHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LoginHistory _item;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpClocHash;
        _tmpClocHash = _cursor.getString(_cursorIndexOfClocHash);
        final String _tmpKlocHash;
        _tmpKlocHash = _cursor.getString(_cursorIndexOfKlocHash);
        final String _tmpAuthMethod;
        _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final int _tmpErrorCode;
        _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        final long _tmpTtl;
        _tmpTtl = _cursor.getLong(_cursorIndexOfTtl);
        _item = new LoginHistory(_tmpSsid,_tmpAuthMethod,_tmpTimestamp,_tmpTtl,_tmpErrorCode,_tmpClocHash,_tmpKlocHash);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
