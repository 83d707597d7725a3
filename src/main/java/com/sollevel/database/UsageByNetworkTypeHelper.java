/*
 * Accumulates per-interval Wi-Fi and mobile byte counts in memory and stores them in a SQLite
 * table as rows keyed by date and network type. Callers feed samples through updateCounters and
 * the setLast and reset methods. At each time boundary, handleTimeBoundary writes any nonzero
 * totals through the compiled insert statement and then resets both counters. Reads sum bytes over
 * date ranges, consolidate collapses old rows into one row per date and type, and purge or delete
 * remove old rows. dumpDb and importDb copy rows to and from a comma-separated file in the app's
 * external files directory. One instance is shared through getInstance.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.usage.ByNetworkType;
import com.sollevel.usage.DateHelper;
import com.sollevel.usage.TrafficCounter;
import com.sollevel.util.Log;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class UsageByNetworkTypeHelper
{
    private static final String TAG = "OM.UsageByNetworkTypeHelper";
    private final SQLiteOpenHelper mOpenHelper;
    /**
     * Compiled on the first insert and reused for every later insert; close() releases it.
     */
    private SQLiteStatement mInsert;
    private static UsageByNetworkTypeHelper mInstance;
    private Context mContext;
    /**
     * Holds the cursor of the latest getNetworkUsage query, so the next call can close it before
     * opening another.
     */
    private Cursor mCursor;

    /**
     * Raising this version makes onUpgrade drop and recreate the table, which discards every
     * stored row.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * These hold the traffic of the current interval until handleTimeBoundary stores and resets
     * them.
     */
    private final TrafficCounter mIntervalWifiCounter;
    private final TrafficCounter mIntervalMdsCounter;
    private static final String IMPORT_EXPORT_FILE = "usage_by_network.txt";

    private static final String DATABASE_FILE = "usage_by_network_type.db";
    /**
     * Date and ts are text, so range criteria compare strings, and date strings must sort in
     * chronological order for ranges to work. The ts column also holds the markers "CONSOLIDATED"
     * and "IMPORTED" in place of a time.
     */
    private static final String createStatement = "create table usage_by_network_type" +
            " (id integer primary key autoincrement, " +
            " date text, " +
            " type text, " +
            " bytes_tx integer, " +
            " bytes_rx integer, " +
            " ts text)";

    private static final String dropStatement = "drop table usage_by_network_type";

    private static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createStatement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is migrated: the old table and its rows are dropped before the new schema is
            // created.
            db.execSQL(dropStatement);
            onCreate(db);
        }
    }

    private UsageByNetworkTypeHelper(Context context) {
        mContext = context;
        mOpenHelper = new OpenHelper(mContext, DATABASE_FILE, null, DATABASE_VERSION);
        mIntervalWifiCounter = new TrafficCounter(TrafficCounter.TYPE_WIFI, "media");
        mIntervalMdsCounter = new TrafficCounter(TrafficCounter.TYPE_MDS, "media");
    }

    public static synchronized UsageByNetworkTypeHelper getInstance(Context context) {
        // The context of the first caller is kept for the life of the shared instance.
        if (mInstance == null)
            mInstance = new UsageByNetworkTypeHelper(context);
        return mInstance;
    }

    private boolean insert(String date, String type, long tx, long rx, String ts) {
        boolean inserted = false;

        try {
            if (mInsert == null) {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                mInsert = db.compileStatement("insert into usage_by_network_type" +
                    " (date, type, bytes_tx, bytes_rx, ts) values (?,?,?,?,?)");
            }
            mInsert.bindString(1, date);
            mInsert.bindString(2, type);
            mInsert.bindLong(3, tx);
            mInsert.bindLong(4, rx);
            mInsert.bindString(5, ts);

            // executeInsert returns the new row id, or -1 when SQLite rejects the row.
            inserted = mInsert.executeInsert() != -1;
            Log.v(TAG, String.format("RECORDED: %s tx=%d rx=%d", type, tx, rx));
            if (!inserted)
                Log.e(TAG, "DB INSERT FAILED") ;
        }
        catch (SQLiteException e) {
            // A failed insert is logged and reported as false rather than thrown.
            Log.e(TAG, e.getMessage());
        }

        return inserted;
    }

    private boolean insert(String date, String type, com.sollevel.usage.DataUsage ud)
    {
        boolean inserted = false;
        
        // Intervals with no traffic are never stored. For example, tx=0 and rx=0 returns false
        // without touching the database.
        if (ud.getBytesTx() > 0 || ud.getBytesRx() > 0)
            inserted = insert(date, type, ud.getBytesTx(), ud.getBytesRx(), DateHelper.getCurrentTimeString());
        else 
            Log.v(TAG, "insert: counters are zero, skipping db insert");
        return inserted;
    }

    /**
     * Each call must be paired with endTransaction. Only a transaction marked by
     * setTransactionSuccessful is committed; otherwise its changes are rolled back.
     */
    public void beginTransaction() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
    }
    
    public void close() {
        if (mInsert != null) mInsert.close();
    }

    /**
     * Sums rows older than the cutoff into one row per date and type marked "CONSOLIDATED", then
     * deletes the source rows, all in one transaction. It returns the number of summary rows. For
     * example, three wifi rows for one date with tx 10, 20 and 30 become a single row with tx 60.
     */
    public int consolidate(String dateCutoff) {
        Log.i(TAG, String.format("consolidate: %s %d", dateCutoff, getRecordCount()));

        String[] columns = {
                "date",
                "type",
                "sum(bytes_tx)",
                "sum(bytes_rx)"
                };
        int result = 0;
        try {
            beginTransaction();

            // Excluding "CONSOLIDATED" rows stops the later delete from removing the summary rows
            // this call inserts, and stops earlier summaries from being summed again.
            String criteria = String.format("date<'%s' and ts<>'%s'", dateCutoff, "CONSOLIDATED");
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor cursor = db.query(true, "usage_by_network_type", columns, criteria, null, "date, type", null, null, null);
           
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Throwing here skips setTransactionSuccessful, so endTransaction rolls back
                    // any summary rows already inserted, and no source rows are deleted.
                    if (!insert(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), "CONSOLIDATED")) {
                        cursor.close();
                        throw new SQLiteException("consolidate: insert failed");
                    }
                    result++;
                }
                cursor.close();

                db = mOpenHelper.getWritableDatabase();
                int deleted = db.delete("usage_by_network_type", criteria, null);
                Log.i(TAG, String.format("consolidate: %d records consolidated to %d records", deleted, result));
            }

            setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            endTransaction();
        }
        return result;
    }

    public void delete() {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // The vacuum after the delete shrinks the database file to reclaim the freed space.
            db.execSQL("delete from usage_by_network_type");
            db.execSQL("vacuum");
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void delete(String dateCutoff) {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Rows dated exactly on the cutoff are kept; only strictly earlier dates are removed.
            db.execSQL(String.format("delete from usage_by_network_type where date < '%s'", dateCutoff));
            db.execSQL("vacuum");
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Overwrites the export file with a header and one line per row, ordered by date, and returns
     * the number of rows written. It returns 0 when no external files directory is available.
     */
    public int dumpDb() {
        int count = 0;
        PrintWriter out = null;
        Cursor cursor = null;

        try {
            String path = StorageUtil.getDefaultExternalFilesDir(mContext);
            if (StringUtil.isNullOrEmpty(path))
                return 0;

            out = new PrintWriter(
                    new FileWriter(path + File.separator + IMPORT_EXPORT_FILE, false));
            out.println("date,type,bytes_tx,bytes_rx,ts\n");

            String[] columns = {
                "date",
                "type",
                "bytes_tx",
                "bytes_rx",
                "ts"};
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            cursor = db.query("usage_by_network_type", columns, null, null, null, null, "date");
            while (cursor.moveToNext()) {
                // Fields are written in column order, and importDb reads them back by position.
                String csv = String.format("%s,%s,%d,%d,%s",
                   cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4));
                out.println(csv);
                count++;
            }
            cursor.close();
            out.close();
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
            if (out != null) out.close();
        }
        return count;
    }
    
    /**
     * Errors while ending the transaction are logged, not thrown.
     */
    public void endTransaction() {
        try
        {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.endTransaction();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * The criteria string is a complete where clause. An aggregate query yields one row even when
     * nothing matches, and its sums are then NULL, which the cursor reads as 0. The method returns
     * null only on an exception or when no row comes back. It is synchronized because callers
     * share the mCursor field.
     */
    public synchronized ByNetworkType getNetworkUsage(String criteria, String network) {
        String[] columns = {
            "sum(bytes_tx)",
            "sum(bytes_rx)"
        };
        
        try {
            Log.i(TAG, "getNetworkUsage: " + criteria);
            if (mCursor != null && !mCursor.isClosed()) mCursor.close();
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            mCursor = db.query(true, "usage_by_network_type", columns, criteria, null, null, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToNext())
                    return new ByNetworkType("usage", network, mCursor.getLong(0), mCursor.getLong(1));
                else
                    mCursor.close();
            }
        }
        catch (SQLiteException e) {
            if (mCursor != null) mCursor.close();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public ByNetworkType getNetworkUsage(String fromDate, String toDate, String network) {
        // Both ends are inclusive; equal dates collapse to a single equality test.
        String criteria =
                fromDate.equals(toDate) ? String.format("date='%s' and type='%s'", fromDate, network) :
                String.format("date>='%s' and date<='%s' and type='%s'", fromDate, toDate, network);
        return getNetworkUsage(criteria, network);
    }
    
    public ByNetworkType getNetworkUsageIncludeEndOnly(String fromDate, String toDate, String network) {
        // The start date is excluded, and the IncludeStartOnly variant excludes the end date.
        // These two variants let adjacent ranges be summed without counting the shared boundary
        // date twice.
        String criteria = String.format("date>'%s' and date<='%s' and type='%s'", fromDate, toDate, network);
        return getNetworkUsage(criteria, network);
    }
    
    public ByNetworkType getNetworkUsageIncludeStartOnly(String fromDate, String toDate, String network) {
        String criteria = String.format("date>='%s' and date<'%s' and type='%s'", fromDate, toDate, network);
        return getNetworkUsage(criteria, network);
    }
    
    public int getRecordCount() {
        int count = 0;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor cursor = db.query("usage_by_network_type", new String[]{"count(*)"}, null, null, null, null, null);
            if (cursor != null)
            {
                // When moveToFirst finds no row, the count stays 0.
                count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
            }
            return count;
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * Stores both interval counters under the given date and then resets them. A null date resets
     * the counters without storing anything. The store and reset share one lock with
     * updateCounters, so a sample cannot arrive between the two steps and be lost.
     */
    public void handleTimeBoundary(String date) {
        synchronized (this) {
            if (date != null) {
                insert(date, TrafficCounter.TYPE_WIFI, mIntervalWifiCounter);
                insert(date, TrafficCounter.TYPE_MDS, mIntervalMdsCounter);
            }
            mIntervalWifiCounter.reset();
            mIntervalMdsCounter.reset();
        }
    }

    /**
     * Reads the file written by dumpDb inside one transaction and inserts each row with ts
     * "IMPORTED". It returns the number of rows inserted. Each line is split on commas, and only
     * the first four fields are used.
     */
    public int importDb() {
        beginTransaction();
        
        int count = 0;
        try {
            String path = StorageUtil.getDefaultExternalFilesDir(mContext);
            if (StringUtil.isNullOrEmpty(path)) {
                endTransaction();
                return 0;
            }

            BufferedReader in = new BufferedReader(new FileReader(
                    path + File.separator + IMPORT_EXPORT_FILE));
            String line = null;
            // The array is reused across lines; it is read only when the current line filled all
            // four slots, so values from an earlier line are never inserted.
            String[] token = new String[4];
            while ((line = in.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line, ",\n");
                int i = 0;
                while (tokens.hasMoreTokens() && i < 4)
                    token[i++] = tokens.nextToken();
                // Lines with fewer than four fields, such as blank lines, are skipped. The header
                // line fails to parse as numbers and is skipped through the NumberFormatException
                // handler.
                if (i == 4) {
                    try {
                        if (insert(token[0], token[1], Long.parseLong(token[2].trim()), Long
                                .parseLong(token[3].trim()), "IMPORTED"))
                            count++;
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
            in.close();
            // This is reached only after the whole file is read. Any exception leaves the
            // transaction unmarked, so endTransaction rolls back every imported row.
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        endTransaction();
        
        return count;
    }
    
    /**
     * Deletes rows dated before the date string DateHelper gives for ageInDays, and logs the row
     * counts before and after.
     */
    public void purge(int ageInDays) {
        int before = getRecordCount();
        delete(DateHelper.getDateString(ageInDays));
        int after = getRecordCount();
        Log.i(TAG, String.format("purge: records before/after %d/%d", before, after));
    }

    public void resetMdsCounters() {
        mIntervalMdsCounter.resetCounters(mIntervalMdsCounter.getNetworkName());
    }

    public void resetWifiCounters() {
        mIntervalWifiCounter.resetCounters(mIntervalWifiCounter.getNetworkName());
    }

    public void setLastMdsCounters(com.sollevel.usage.DataUsage ud) {
        mIntervalMdsCounter.setLastCounters(ud);
    }

    public void setLastWifiCounters(com.sollevel.usage.DataUsage ud) {
        mIntervalWifiCounter.setLastCounters(ud);
    }
    
    public void setTransactionSuccessful() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.setTransactionSuccessful();
    }

    /**
     * A null argument leaves that network's counter unchanged. The lock is the same one
     * handleTimeBoundary holds while it stores and resets the counters.
     */
    public void updateCounters(com.sollevel.usage.DataUsage wifi, com.sollevel.usage.DataUsage mds) {
        synchronized (this) {
            if (wifi != null) {
                mIntervalWifiCounter.updateCounters(wifi);
                Log.v(TAG, String.format("updateCounters: mIntervalWifiCounter tx=%d rx=%d",
                        mIntervalWifiCounter.getBytesTx(), mIntervalWifiCounter.getBytesRx()));
            }
            if (mds != null) {
                mIntervalMdsCounter.updateCounters(mds);
                Log.v(TAG, String.format("updateCounters: mIntervalMdsCounter tx=%d rx=%d",
                        mIntervalMdsCounter.getBytesTx(), mIntervalMdsCounter.getBytesRx()));
            }
        }
    }
}
