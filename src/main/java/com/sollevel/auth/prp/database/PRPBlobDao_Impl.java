/*
 * Reads one text value from prp_config by its integer key through the Room database passed in.
 */
package com.sollevel.auth.prp.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

@SuppressWarnings("unchecked")
public final class PRPBlobDao_Impl implements PRPBlobDao {
  private final RoomDatabase __db;

  public PRPBlobDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public String getBlobVal(int blobId) {
    final String _sql = "select blob_val from prp_config where blob_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, blobId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Only the first row is read. blob_id is the primary key, so there is at most one row, and a
      // missing key returns null.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The finally block closes the cursor and releases the pooled statement even if reading
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
