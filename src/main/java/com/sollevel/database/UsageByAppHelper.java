/*
 * Keeps per-application data usage as dated rows in a SQLite table, with consolidation, purge,
 * queries, and export to and import from a comma-separated file in the external files directory.
 * Live counting runs in two steps. updateCounters turns each application's cumulative counters
 * into increments held in memory, and handleTimeBoundary writes those increments as rows for a
 * date and sets a new baseline. Both in-memory maps are only read or changed inside
 * synchronized(this). Each row's ts column holds the write time for live rows, "CONSOLIDATED" for
 * merged rows, or "IMPORTED" for rows read from the file.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.usage.ByApp;
import com.sollevel.usage.DateHelper;
import com.sollevel.util.Log;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data usage by application, kept in its own database beside the usage by network type.
 * The counters the OS gives per process are cumulative, so each update adds only the growth
 * since the previous one to the interval counters; a time boundary writes those out.
 */
public class UsageByAppHelper
{
    private static final String TAG = "OM.UsageByAppHelper";
    /**
     * Created by the first getInstance call using that call's context; contexts passed in later
     * calls are not used.
     */
    private static UsageByAppHelper mInstance;
    private final SQLiteOpenHelper mOpenHelper;
    private final Context mContext;

    private static final int DATABASE_VERSION = 1;
    private static final String IMPORT_EXPORT_FILE = "usage_by_app.txt";
    private static final String DATABASE_FILE = "usage_by_app.db";
    private static final String TABLE = "usage_by_app";
    /**
     * The date column is text, and every range filter below compares it as text, so date order
     * holds only if the date strings sort as the dates do.
     */
    private static final String createStatement = "create table usage_by_app" +
            " (id integer primary key autoincrement, " +
            " date text, " +
            " app_name text, " +
            " package_name text, " +
            " bytes_tx integer, " +
            " bytes_rx integer, " +
            " ts text)";
    private static final String dropStatement = "drop table usage_by_app";

    /** last cumulative counters seen, by ByApp key */
    private final HashMap<String, ByApp> mLastCounters = new HashMap<>();
    /** growth since the last time boundary, by ByApp key */
    private final HashMap<String, ByApp> mIntervalCounters = new HashMap<>();

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_FILE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createStatement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and creates it again, so all stored usage is
            // lost.
            db.execSQL(dropStatement);
            onCreate(db);
        }
    }

    private UsageByAppHelper(Context context) {
        mContext = context;
        mOpenHelper = new OpenHelper(context);
    }

    public static synchronized UsageByAppHelper getInstance(Context context) {
        if (mInstance == null)
            mInstance = new UsageByAppHelper(context);
        return mInstance;
    }

    /**
     * Values are bound as arguments, not pasted into the SQL; a failure is logged and reported as
     * false, never thrown.
     */
    private boolean insert(String date, String appName, String packageName, long tx, long rx, String ts) {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.execSQL("insert into usage_by_app (date, app_name, package_name, bytes_tx, bytes_rx, ts)" +
                    " values (?,?,?,?,?,?)", new Object[] {date, appName, packageName, tx, rx, ts});
            return true;
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Sums the records dated before the cutoff into one record per date and application.
     */
    public int consolidate(String dateCutoff) {
        // Example: two live rows for one app on an old date, 100/50 and 20/10 bytes, are read as
        // one summed group, deleted, and written back as a single 120/60 row marked CONSOLIDATED.
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = mOpenHelper.getWritableDatabase();
            // The read, delete and re-inserts form one transaction. insert opens the helper's
            // writable database, which is the same object, so its rows join the transaction. A
            // failed insert throws, which skips setTransactionSuccessful, and endTransaction then
            // rolls back and restores the deleted rows.
            db.beginTransaction();
            // Rows already marked CONSOLIDATED are excluded, so a later run neither sums them
            // again nor deletes them.
            String criteria = "date<? and ts<>?";
            String[] args = {dateCutoff, "CONSOLIDATED"};
            Cursor cursor = db.query(TABLE, new String[] {"date", "app_name", "package_name", "sum(bytes_tx)", "sum(bytes_rx)"},
                    criteria, args, "date, app_name, package_name", null, null);
            // The grouped sums are copied out before the delete removes the rows they came from.
            List<Object[]> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                rows.add(new Object[] {cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4)});
            }
            cursor.close();
            int deleted = db.delete(TABLE, criteria, args);
            for (Object[] row : rows) {
                if (!insert((String) row[0], (String) row[1], (String) row[2], (Long) row[3], (Long) row[4], "CONSOLIDATED"))
                    throw new SQLiteException("consolidate: insert failed");
                result++;
            }
            db.setTransactionSuccessful();
            Log.i(TAG, String.format("consolidate: %d records consolidated to %d records", deleted, result));
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            if (db != null && db.inTransaction())
                db.endTransaction();
        }
        return result;
    }

    /**
     * Removes every row, then vacuums to shrink the file; any error is only logged.
     */
    public void delete() {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.delete(TABLE, null, null);
            db.execSQL("vacuum");
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Overwrites usage_by_app.txt with a header and every row in date order, fields joined by
     * plain commas. Returns the number of rows written, or 0 when there is no external files
     * directory.
     */
    public int dumpDb() {
        int count = 0;
        PrintWriter out = null;
        Cursor cursor = null;
        try {
            String path = StorageUtil.getDefaultExternalFilesDir(mContext);
            if (StringUtil.isNullOrEmpty(path))
                return 0;
            out = new PrintWriter(new FileWriter(path + File.separator + IMPORT_EXPORT_FILE, false));
            out.println("date,app_name,package_name,bytes_tx,bytes_rx,ts");
            cursor = mOpenHelper.getReadableDatabase().query(TABLE,
                    new String[] {"date", "app_name", "package_name", "bytes_tx", "bytes_rx", "ts"}, null, null, null, null, "date");
            while (cursor.moveToNext()) {
                out.println(String.format("%s,%s,%s,%d,%d,%s", cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5)));
                count++;
            }
            cursor.close();
            out.close();
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (out != null) out.close();
        }
        return count;
    }

    /**
     * Usage of each application between the two dates, both included, largest first.
     */
    public synchronized ArrayList<ByApp> getAppUsage(String fromDate, String toDate) {
        // Sums over all rows in the range, whether live, consolidated or imported, grouped by app
        // name and package. Each entry is built with "usage" as its first argument and 0 as its
        // pid.
        ArrayList<ByApp> list = new ArrayList<>();
        try {
            Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE,
                    new String[] {"app_name", "package_name", "sum(bytes_tx)", "sum(bytes_rx)"},
                    "date>=? and date<=?", new String[] {fromDate, toDate}, "app_name, package_name", null,
                    "sum(bytes_tx)+sum(bytes_rx) desc");
            while (cursor.moveToNext()) {
                list.add(new ByApp("usage", cursor.getString(0), cursor.getString(1), 0, cursor.getLong(2), cursor.getLong(3)));
            }
            cursor.close();
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        return list;
    }

    public int getRecordCount() {
        try {
            Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, new String[] {"count(*)"}, null, null, null, null, null);
            // An empty result gives 0.
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            return count;
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * Adds the growth of each application's counters since the previous update to the interval.
     * A counter smaller than the last one (process restarted) counts in full.
     */
    public void updateCounters(ArrayList<ByApp> appList) {
        // A null list changes nothing, neither the baseline nor the interval.
        if (appList == null)
            return;
        synchronized (this) {
            for (ByApp app : appList) {
                String key = app.getKey();
                ByApp last = mLastCounters.get(key);
                long tx = app.getBytesTx();
                long rx = app.getBytesRx();
                if (last != null) {
                    // Example: a baseline tx of 1000 and a new reading of 1500 add 500. A new
                    // reading of 300 is below the baseline, so all 300 are added.
                    tx = tx >= last.getBytesTx() ? tx - last.getBytesTx() : tx;
                    rx = rx >= last.getBytesRx() ? rx - last.getBytesRx() : rx;
                }
                // The current reading becomes the baseline for the next update, even when this is
                // the first reading for the key.
                mLastCounters.put(key, new ByApp(app));
                ByApp interval = mIntervalCounters.get(key);
                if (interval == null) {
                    // The first increment for a key opens a zeroed entry that holds the app's
                    // name, package and pid.
                    interval = new ByApp("", app.getAppName(), app.getPackageName(), app.getPid(), 0, 0);
                    mIntervalCounters.put(key, interval);
                }
                interval.addBytesTx(tx);
                interval.addBytesRx(rx);
            }
        }
    }

    /**
     * Writes the interval counters under the given date and starts a new interval from the
     * given counters. A null date drops the interval.
     */
    public void handleTimeBoundary(String date, ArrayList<ByApp> lastAppList) {
        synchronized (this) {
            // A null date discards the interval without writing anything.
            if (date != null) {
                String ts = DateHelper.getCurrentTimeString();
                for (ByApp interval : mIntervalCounters.values()) {
                    // Only applications with some traffic get a row, and all rows from one
                    // boundary share the same ts.
                    if (interval.getBytesTx() > 0 || interval.getBytesRx() > 0)
                        insert(date, interval.getAppName(), interval.getPackageName(), interval.getBytesTx(), interval.getBytesRx(), ts);
                }
            }
            mIntervalCounters.clear();
            // A new list replaces the whole baseline, so an app missing from it counts in full at
            // its next update. A null list keeps the old baseline.
            if (lastAppList != null) {
                mLastCounters.clear();
                for (ByApp app : lastAppList)
                    mLastCounters.put(app.getKey(), new ByApp(app));
            }
        }
    }

    /**
     * Reads the file that dumpDb writes and adds rows to those already stored, so importing twice
     * duplicates them. Lines with fewer than five fields are skipped, the header fails the number
     * parse and is skipped, and the file's ts field is replaced by "IMPORTED". Returns the number
     * of rows inserted.
     */
    public int importDb() {
        int count = 0;
        String path = StorageUtil.getDefaultExternalFilesDir(mContext);
        if (StringUtil.isNullOrEmpty(path))
            return 0;
        try {
            BufferedReader in = new BufferedReader(new FileReader(path + File.separator + IMPORT_EXPORT_FILE));
            String line;
            while ((line = in.readLine()) != null) {
                String[] token = line.split(",");
                if (token.length < 5)
                    continue;
                try {
                    if (insert(token[0], token[1], token[2], Long.parseLong(token[3].trim()), Long.parseLong(token[4].trim()), "IMPORTED"))
                        count++;
                }
                catch (NumberFormatException e) {
                    // header line
                }
            }
            in.close();
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return count;
    }

    /**
     * Deletes every row dated before the date string that DateHelper gives for ageInDays,
     * consolidated and imported rows included; any error is only logged.
     */
    public void purge(int ageInDays) {
        try {
            int deleted = mOpenHelper.getWritableDatabase().delete(TABLE, "date<?",
                    new String[] {DateHelper.getDateString(ageInDays)});
            Log.i(TAG, String.format("purge: %d records deleted", deleted));
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
