/*
 * Stores and reads Wi-Fi suggestions in the wifisuggestion table through Room, turning each row
 * into a WifiSuggestionData object and back. The constructor builds one insertion adapter and four
 * reusable prepared statements, which the write methods then share. Each write acquires its
 * statement, binds arguments in placeholder order, runs inside a transaction, and releases the
 * statement in a finally block. Each read builds a pooled query, walks the cursor, turns the 0/1
 * integer columns back into booleans, and then closes the cursor and releases the query. Removal
 * is mostly a soft flag set by setRemoved and clear: the open, EAP and non-EAP reads skip flagged
 * rows, while getAll and getWifiSuggestion return them, and deleteSSID drops the row itself.
 */
package com.sollevel.conn.wlan.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WifiSuggestionDao_Impl implements WifiSuggestionDao {
  // Every statement and query runs against this database, and its transactions wrap each write so
  // that an exception before setTransactionSuccessful ends in a rollback.
  private final RoomDatabase __db;

  // Writes a whole WifiSuggestionData as one row; insertSSID is its only user here.
  private final EntityInsertionAdapter<WifiSuggestionData> __insertionAdapterOfWifiSuggestionData;

  // Each of these compiled statements is taken with acquire and must be handed back with release
  // once the call is done, so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSSID;

  private final SharedSQLiteStatement __preparedStmtOfUpdateConnected;

  private final SharedSQLiteStatement __preparedStmtOfSetRemoved;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public WifiSuggestionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means that inserting an SSID that already exists replaces the old row,
    // because ssid is the primary key, instead of failing on the conflict.
    this.__insertionAdapterOfWifiSuggestionData = new EntityInsertionAdapter<WifiSuggestionData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `wifisuggestion`(`ssid`,`security`,`created_at`,`is_metered`,`priority`,`requires_appinteraction`,`requires_userinteraction`,`is_hidden`,`last_connected_at`,`removed`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WifiSuggestionData value) {
        // Placeholder positions 1 to 10 follow the column list in createQuery, so adding or
        // reordering a column means changing both together.
        if (value.ssid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ssid);
        }
        // A missing security type is stored as SQL NULL, which the EAP and non-EAP reads both
        // leave out.
        if (value.getSecurityType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSecurityType());
        }
        stmt.bindLong(3, value.getCreatedAt());
        final int _tmp;
        // Booleans are stored as 1 or 0, and the read methods treat any nonzero value as true.
        _tmp = value.isMetered() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.getPriority());
        final int _tmp_1;
        _tmp_1 = value.isAppInteractionRequired() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isUserInteractionRequired() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isHidden() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        stmt.bindLong(9, value.getLastConnectedAt());
        final int _tmp_4;
        _tmp_4 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(10, _tmp_4);
      }
    };
    this.__preparedStmtOfDeleteSSID = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from wifisuggestion where ssid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateConnected = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update wifisuggestion SET  last_connected_at = ? where ssid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetRemoved = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update wifisuggestion SET  removed = ? where ssid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it flags every row; rows stay in the table and still come back
        // from getAll and getWifiSuggestion.
        final String _query = "update wifisuggestion SET  removed = '1'";
        return _query;
      }
    };
  }

  @Override
  public long insertSSID(final WifiSuggestionData ssid) {
    // Returns the row id that the insert reports for the written row, and an exception during bind
    // or insert rolls the transaction back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfWifiSuggestionData.insertAndReturnId(ssid);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteSSID(final String ssid) {
    // The statement is acquired before the transaction and released only after endTransaction in
    // the finally block, so it is returned even when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSSID.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null ssid binds SQL NULL, and since ssid = NULL is never true in SQL, the delete then
      // matches nothing and returns 0.
      if (ssid == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ssid);
      }
      // Returns the number of rows deleted: 1 when the SSID exists and 0 when it does not, since
      // ssid is the primary key.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSSID.release(_stmt);
    }
  }

  @Override
  public List<WifiSuggestionData> getLeastConnectedOpenNetworks() {
    // Keeps only open rows that are not removed, ordered by last_connected_at from smallest to
    // largest, so the network connected longest ago comes first; rows with times 500, 100 and 300
    // come back as 100, 300, 500.
    final String _sql = "SELECT * from wifisuggestion where security = 'Open' and removed = '0' order by last_connected_at ASC";
    // The second argument is 0 because the SQL has no placeholders, and the pooled query must be
    // released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop, and a column missing from the result
      // throws instead of reading the wrong field.
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurity = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfIsAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfIsUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("removed");
      // The list is sized to the row count, so with no matching rows the method returns an empty
      // list, never null.
      final List<WifiSuggestionData> _result = new ArrayList<WifiSuggestionData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiSuggestionData _item;
        final String _tmpSsid;
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        }
        final String _tmpSecurityType;
        if (_cursor.isNull(_cursorIndexOfSecurity)) {
          _tmpSecurityType = null;
        } else {
          _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurity);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpIsAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAppInteractionRequired);
        _tmpIsAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpIsUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsUserInteractionRequired);
        _tmpIsUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpIsHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        // The constructor has no removed parameter and sets the flag to false, so the stored value
        // has to be copied in afterwards.
        _item = new WifiSuggestionData(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpIsAppInteractionRequired,_tmpIsUserInteractionRequired,_tmpIsHidden,_tmpLastConnectedAt);
        final boolean _tmpIsRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
        _tmpIsRemoved = _tmp_4 != 0;
        // This writes straight to the package-visible field; without it, every row would come back
        // as not removed.
        _item.isRemoved = _tmpIsRemoved;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WifiSuggestionData> getNonEAPNetworks() {
    // Returns every row that is not removed and whose security is anything other than EAP, in no
    // set order; a row with NULL security is left out, because NULL != 'EAP' is not true in SQL.
    final String _sql = "SELECT * from wifisuggestion where security != 'EAP' and removed = '0'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurity = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfIsAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfIsUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("removed");
      final List<WifiSuggestionData> _result = new ArrayList<WifiSuggestionData>(_cursor.getCount());
      // Rows are mapped the same way as in getLeastConnectedOpenNetworks, including the separate
      // copy of the removed flag.
      while(_cursor.moveToNext()) {
        final WifiSuggestionData _item;
        final String _tmpSsid;
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        }
        final String _tmpSecurityType;
        if (_cursor.isNull(_cursorIndexOfSecurity)) {
          _tmpSecurityType = null;
        } else {
          _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurity);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpIsAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAppInteractionRequired);
        _tmpIsAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpIsUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsUserInteractionRequired);
        _tmpIsUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpIsHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _item = new WifiSuggestionData(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpIsAppInteractionRequired,_tmpIsUserInteractionRequired,_tmpIsHidden,_tmpLastConnectedAt);
        final boolean _tmpIsRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
        _tmpIsRemoved = _tmp_4 != 0;
        _item.isRemoved = _tmpIsRemoved;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WifiSuggestionData> getEAPNetworks() {
    // Counterpart of getNonEAPNetworks, returning only EAP rows that are not removed, unordered;
    // together the two cover every row that is not removed, except those with NULL security.
    final String _sql = "SELECT * from wifisuggestion where security = 'EAP' and removed = '0'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurity = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfIsAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfIsUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("removed");
      final List<WifiSuggestionData> _result = new ArrayList<WifiSuggestionData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiSuggestionData _item;
        final String _tmpSsid;
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        }
        final String _tmpSecurityType;
        if (_cursor.isNull(_cursorIndexOfSecurity)) {
          _tmpSecurityType = null;
        } else {
          _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurity);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpIsAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAppInteractionRequired);
        _tmpIsAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpIsUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsUserInteractionRequired);
        _tmpIsUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpIsHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _item = new WifiSuggestionData(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpIsAppInteractionRequired,_tmpIsUserInteractionRequired,_tmpIsHidden,_tmpLastConnectedAt);
        final boolean _tmpIsRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
        _tmpIsRemoved = _tmp_4 != 0;
        _item.isRemoved = _tmpIsRemoved;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public WifiSuggestionData getWifiSuggestion(final String ssid) {
    // Looks the row up by primary key with no filter on removed, so a soft-removed suggestion is
    // still returned, with isRemoved true.
    final String _sql = "SELECT * from wifisuggestion where ssid = ?";
    // One argument slot is reserved for the single placeholder, which is bound below before the
    // query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ssid binds NULL, which matches no row, so the method returns null.
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurity = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfIsAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfIsUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("removed");
      final WifiSuggestionData _result;
      // At most one row can match because ssid is the primary key, and no match gives null rather
      // than an exception.
      if (_cursor.moveToFirst()) {
        final String _tmpSsid;
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        }
        final String _tmpSecurityType;
        if (_cursor.isNull(_cursorIndexOfSecurity)) {
          _tmpSecurityType = null;
        } else {
          _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurity);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpIsAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAppInteractionRequired);
        _tmpIsAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpIsUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsUserInteractionRequired);
        _tmpIsUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpIsHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _result = new WifiSuggestionData(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpIsAppInteractionRequired,_tmpIsUserInteractionRequired,_tmpIsHidden,_tmpLastConnectedAt);
        final boolean _tmpIsRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
        _tmpIsRemoved = _tmp_4 != 0;
        _result.isRemoved = _tmpIsRemoved;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WifiSuggestionData> getAll() {
    // Applies no filter, so removed and active rows come back alike, in no set order.
    final String _sql = "SELECT * from wifisuggestion";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurity = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfIsAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfIsUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("removed");
      // Sized to the row count; an empty table gives an empty list.
      final List<WifiSuggestionData> _result = new ArrayList<WifiSuggestionData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiSuggestionData _item;
        final String _tmpSsid;
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        }
        final String _tmpSecurityType;
        if (_cursor.isNull(_cursorIndexOfSecurity)) {
          _tmpSecurityType = null;
        } else {
          _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurity);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpIsAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAppInteractionRequired);
        _tmpIsAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpIsUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsUserInteractionRequired);
        _tmpIsUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpIsHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _item = new WifiSuggestionData(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpIsAppInteractionRequired,_tmpIsUserInteractionRequired,_tmpIsHidden,_tmpLastConnectedAt);
        final boolean _tmpIsRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
        _tmpIsRemoved = _tmp_4 != 0;
        _item.isRemoved = _tmpIsRemoved;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int updateConnected(final String ssid, final long timeConnected) {
    // Sets last_connected_at for one SSID and returns the number of rows updated, which is 0 for
    // an unknown SSID, in which case no row is created.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateConnected.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Arguments are bound in SQL order, with the time at position 1 and the SSID at position 2.
      _stmt.bindLong(_argIndex, timeConnected);
      _argIndex = 2;
      if (ssid == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ssid);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateConnected.release(_stmt);
    }
  }

  @Override
  public int setRemoved(final String ssid, final boolean isRemoved) {
    // Works as a soft delete or a restore: the row stays and only its flag changes, so passing
    // false brings a removed SSID back into the filtered reads.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetRemoved.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      // Stored as 1 or 0 to match how the insertion adapter writes the same column.
      _tmp = isRemoved ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      if (ssid == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ssid);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetRemoved.release(_stmt);
    }
  }

  @Override
  public int clear() {
    // Flags every row in one statement and returns how many rows were updated, for example 3 for a
    // table of three rows and 0 for an empty one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // All rows change together inside the transaction, so a failure leaves no row partly
      // flagged.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }
}
