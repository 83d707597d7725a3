/*
 * Keeps a history of connection attempts, keyed by SSID and BSSID, in a SQLite table, and reads it
 * back either for one hotspot or as a short list of recent successes. recordRecentConnection
 * appends a record to any cached list for its SSID and then inserts a row through a compiled
 * statement that is reused across calls. getClientHistory answers from the per-SSID cache; on a
 * miss it loads every row for that SSID, caches them and filters by BSSID, age and auth flag in
 * memory. The cache has its own lock and is emptied by performMaintenance and purge, while clear,
 * purge and dumpDb work on the table directly. The nested OpenHelper creates the table and
 * migrates it from schema versions 1 and 2.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.data.RecentConnectionRecord;
import com.sollevel.util.Log;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Singleton over a SQLite table of past connections, with an in-memory per-SSID cache in front of
 * getClientHistory. Inserts go into a cached SSID's entry first, then the database.
 */
public class RecentConnectionHelper
{
    /**
     * Log tag passed to every Log call in this class, including those in the nested OpenHelper.
     */
    private static final String TAG = "OM.RecentConnectionHelper";

    private static final String DB_FILENAME = "recent_connections.db";
    private static final String TABLE_NAME = "recent_connections";
    private static final String TABLE_NAME_BACKUP = "recent_connections_bk";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, which
     * decides how existing rows are carried over.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Cap on how many rows getRecentConnections returns; it is also the initial capacity of the
     * Vector it builds.
     */
    private static final int MAX_ITEMS = 20;
    /**
     * Created lazily by getInstance under the class lock; the Context from the first call is the
     * one kept for the life of the process.
     */
    private static RecentConnectionHelper mInstance;
    /**
     * The order here is the contract for the whole class: insert binds parameter i+1 from
     * mColumns[i], cursors read by these indexes, and the migrations pick columns by index, so
     * reordering or inserting a name breaks all three.
     */
    private static final String[] mColumns = new String[] { "ssid",
                                                           "timestamp",
                                                           "dirId",
                                                           "systime",
                                                           "bssid"  ,
                                                           "connectionstatus",
                                                           "connectionstatuscode" ,
                                                           "rtnstatus",
                                                           "latitude",
                                                           "longitude",
                                                           "connect_mode",
                                                           "require_auth",
                                                           "display",
                                                           "active",
                                                           "credstatus"}; 
    
    private static final String IMPORT_EXPORT_FILE = "recent_connections.txt";
    /**
     * Although named for days, this is 2160 hours (90 × 24); purge divides it by 24 to get 90
     * days.
     */
    private final int NINTY_DAYS_IN_HOURS = 2160;
    private final long DAYIN_MILISECONDS = 1000*60*60*24;
    private final long HOUR_IN_MILISECONDS = 1000*60*60;
    private SQLiteStatement mInsert;
    private OpenHelper mOpenHelper;    
    /**
     * Starts at construction, so the first time-based cache wipe happens two hours after the
     * singleton is created.
     */
    private long mLastClearedTime = System.currentTimeMillis();
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours between forced cache wipes.
     */
    private static final long CACHE_CLEAR_DURATION = 2*60*60*1000;
    private Context mContext;
    /**
     * Maps an SSID to every stored record for it, newest first as loaded. A key that maps to an
     * empty list means the database was read and held nothing. All access locks on this map.
     */
    private HashMap<String, List<RecentConnectionRecord>> mRecentConnectionsCache = 
                                           new HashMap<String, List<RecentConnectionRecord>> (); 
    
    private RecentConnectionHelper(Context context)
    {
        mContext = context;
        mOpenHelper = new OpenHelper(mContext, DB_FILENAME, null, DATABASE_VERSION);
    }

    // Adds the record specified by @param record to the cache.
    private void addRecentConnectionRecordToCache(RecentConnectionRecord record)
    {
        synchronized (mRecentConnectionsCache)
        {
            // Only an SSID that is already cached takes the record.
            performMaintenance();
            // performMaintenance may have just emptied the map, in which case the lookup misses
            // and the record only reaches the database.
            List<RecentConnectionRecord> records = mRecentConnectionsCache.get(record.getSsid());
            if (records != null)
            {
                records.add(record);
            }
        }
    }

    private void addRecentConnectionRecordsToCache(String ssid, List<RecentConnectionRecord> records)
    {
        synchronized (mRecentConnectionsCache) 
        {
            performMaintenance();
            List<RecentConnectionRecord> cachedRecordsForHotSpot = mRecentConnectionsCache.get(ssid);
            // A non-empty batch is appended to an existing entry. In every other case the entry is
            // replaced, so an empty list is stored too, and later lookups count it as a hit.
            if(cachedRecordsForHotSpot != null && records != null && records.size() > 0)
            {
                cachedRecordsForHotSpot.addAll(records);
            }
            else
            {
                mRecentConnectionsCache.put(ssid, records);
            }
        }
    }
    private long getBackDateInMs(int hours)
    {
        // The cast to long happens before the multiply; for example 2160 hours × 3,600,000 ms
        // gives 7,776,000,000 ms, which is beyond int range.
        return System.currentTimeMillis() - (long)hours*HOUR_IN_MILISECONDS;
    }
    private String getColumns()
    {
            // Arrays.toString gives "[ssid, timestamp, ..., credstatus]". The two replaceFirst
            // calls strip the brackets and leave a comma-separated list that can go straight after
            // "select distinct".
            String columns = Arrays.toString(mColumns);
            if(columns != null &&columns.startsWith("["))
            {
                columns= columns.replaceFirst("\\[", "");
            }
            if(columns!= null && columns.endsWith("]"))
            {
                columns= columns.replaceFirst("\\]","");
            }
            return columns;
    }
    
    public static synchronized RecentConnectionHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            // Later calls return this instance and ignore whatever context they pass.
            mInstance = new RecentConnectionHelper(context);
        }
        return mInstance;
    }

    // Fetches a copy of the recent connection records for the hotspot @param ssid
    // from the cache; filterRecords then applies the BSSIDs, time window and auth flag.
    private List<RecentConnectionRecord> getRecordsFromCache(String ssid)
    {
        synchronized (mRecentConnectionsCache) 
        {
            List<RecentConnectionRecord> cachedRecordsForHotSpot = mRecentConnectionsCache.get(ssid);
            // No entry gives null, which is a miss. An empty cached list is a hit.
            return cachedRecordsForHotSpot == null ? null : new ArrayList<RecentConnectionRecord>(cachedRecordsForHotSpot);
        }
    }
    
    private String getbackDate(int daysBackLook){
        // daysBackLook is an int, but multiplying by the long constant promotes it, so 90 ×
        // 86,400,000 = 7,776,000,000 ms without overflow.
        long backDate = System.currentTimeMillis() - daysBackLook * DAYIN_MILISECONDS;
        // The SQL-formatted UTC string is used only in purge's log message; the delete itself
        // compares against the millisecond value from getbackDateinMilli.
        return StringUtil.getTimeSqlInUTC(backDate);
    }
    
    private long getbackDateinMilli(int daysBackLook){
        long backDate = System.currentTimeMillis() - daysBackLook * DAYIN_MILISECONDS;
        return backDate;
    }
    
    /**
     * Keeps a record only if all three tests pass: its systime is at or after the cutoff, its
     * BSSID is in bssids, and, when requireAuth is true, its require_auth flag equals 1. An empty
     * bssids list therefore always yields an empty result.
     */
    private List<RecentConnectionRecord> filterRecords(List<RecentConnectionRecord> records, List<String> bssids, long backdateInMs, boolean requireAuth)
    {
        List<RecentConnectionRecord> filtered = new ArrayList<RecentConnectionRecord>();
        for (RecentConnectionRecord record : records)
        {
            if (record.getSysTime() >= backdateInMs && bssids.contains(record.getBssid())
                    && (!requireAuth || record.getRequreAuth() == 1))
            {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Returns false when executeInsert reports -1 or any exception is caught. The cached copy
     * added first stays in the cache either way.
     */
    private boolean insert(RecentConnectionRecord record, int display)
    {
        // Make sure that a cached SSID gets the record regardless of database results.
        addRecentConnectionRecordToCache(record);
        boolean result = true;
        try 
        {
            // The statement is compiled once against the writable database and then reused. close
            // nulls it so that the next insert compiles again against a reopened database.
            if (mInsert == null)
            {
                String statement = String.format("insert into %s ("
                        + "%s," // 1
                        + "%s," // 2
                        + "%s ," //3
                        + "%s," //4
                        + "%s," //5
                        + "%s," //6
                        + "%s," //7
                        + "%s," //8
                        + "%s," //9
                        + "%s," //10
                        + "%s," //11
                        + "%s," //12
                        + "%s," //13
                        + "%s," //14
                        + "%s" //15
                        + ") values(?,?,?,?,"
                        + " ?,?,?,?,"
                        + " ?,?,?,?"
                        + " ,?,?,?)",
                         TABLE_NAME,
                         mColumns[0], mColumns[1],
                         mColumns[2], mColumns[3],
                         mColumns[4], mColumns[5],
                         mColumns[6], mColumns[7],
                         mColumns[8], mColumns[9],
                         mColumns[10], mColumns[11],
                         mColumns[12], mColumns[13],
                         mColumns[14]);
                
                mInsert = mOpenHelper.getWritableDatabase().compileStatement(statement);
            }
            // Every parameter is rebound on each call, so nothing carries over from the previous
            // record in the reused statement.
            mInsert.bindString(1, StringUtil.null2Empty(record.getSsid()));
            mInsert.bindString(2, StringUtil.null2Empty(record.getTimeStamp()));
            mInsert.bindString(3, StringUtil.null2Empty(record.getDirId()));
            mInsert.bindLong(4,   record.getSysTime());
            mInsert.bindString(5, StringUtil.null2Empty(record.getBssid()));
            mInsert.bindLong(6,   record.getConnectionStatus());
            mInsert.bindLong(7,   record.getConnectionStatusCode());
            mInsert.bindDouble(8, record.getRtnStatus());
            mInsert.bindDouble(9, record.getLatitude());
            mInsert.bindDouble(10, record.getLongitude());
            mInsert.bindLong(11,  record.getConnect_mode());
            mInsert.bindLong(12, record.getRequreAuth());
            // The same display value goes into both the display column (13) and the active column
            // (14).
            mInsert.bindLong(13, display);
            mInsert.bindLong(14, display);
            mInsert.bindLong(15, record.getCredStatus());
            long res = mInsert.executeInsert();
            Log.i(TAG, "inserted client connection history record :" , res , ",ssid:" ,StringUtil.null2Empty(record.getSsid()),",BSSID:",StringUtil.null2Empty(record.getBssid()));
            if (res == -1)
                result = false;
        } catch (SQLiteException sqe) {
            Log.e(TAG, sqe.getMessage());
            result = false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result = false;
        }
        return result;
    }
    
    // Returns true if the cache clear duration is exceeded.
    private boolean isClearDurationElapsed()
    {
        long currentTime = System.currentTimeMillis();
        // For example, if the last wipe was at t and the time is now t + 7,200,001 ms, this
        // returns true and the next maintenance pass empties the cache.
        return (currentTime - mLastClearedTime) > CACHE_CLEAR_DURATION;
    }
    
    // Evicts the cache, as needed.
    private void performMaintenance()
    {
        // Callers must already hold the mRecentConnectionsCache lock, since this iterates over and
        // may clear the shared map.
        int totalItemsInCache = 0;
        for(List<RecentConnectionRecord> recordsForAnSsid : mRecentConnectionsCache.values())
        {
            totalItemsInCache += recordsForAnSsid.size();
        }
        // The size rule counts records across all SSIDs, so 10 SSIDs with 20 records each (200)
        // wipes everything. Eviction is all-or-nothing, not per SSID.
        if (totalItemsInCache >= 200 || isClearDurationElapsed()) 
        {
            mLastClearedTime = System.currentTimeMillis();
            mRecentConnectionsCache.clear();
        }
    }
    
   
    public void clear()
    {
        try{
            if(getRecordCount() >0){
                // Rows are hidden rather than deleted: getRecentConnections only selects
                // display=1, while getClientHistory and the cache ignore display and still return
                // these rows.
                mOpenHelper.getWritableDatabase().execSQL("update recent_connections set display=0 where display=1");
            }
        }catch (SQLiteException sqe) {
            Log.e(TAG, sqe.getMessage());
        }
    }

    /**
     * Close underlying database connection.
     */
    public void close()
    {
        if(mInsert != null)
        {
            mInsert.close();
            mInsert = null;
        }
        if(mOpenHelper != null)
        {
            // SQLiteOpenHelper reopens the database on the next getReadableDatabase or
            // getWritableDatabase call, so the singleton stays usable after close.
            mOpenHelper.close();
        }
    }
    
    public void delete(String ssid)
    {
        
    }
    
    public int dumpDb()
    {
        PrintWriter writer = null;
        Cursor cursor = null;
        int count = 0;

        try 
        {
            //  Dump the recent connections to a text file in the external files dir
            String dir = StorageUtil.getDefaultExternalFilesDir(mContext);
            if (StringUtil.isNullOrEmpty(dir))
                return 0;
            // The false argument truncates any earlier export at the same path instead of
            // appending to it.
            writer = new PrintWriter(new FileWriter(dir + File.separator + IMPORT_EXPORT_FILE, false));
            // Only the first four columns (ssid, timestamp, dirId, systime) are exported, even
            // though the query fetches all of mColumns.
            writer.println("ssid,timestamp,dirId,systime");

            cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME, mColumns, null, null, null, null, "systime desc");
            String ssid; 
            String timestamp; 
            String dirId;
            long systime;
            while (cursor.moveToNext()) 
            {
                ssid=cursor.getString(0);
                timestamp=cursor.getString(1);
                dirId=cursor.getString(2);
                systime=cursor.getLong(3);
                                        
                writer.println(String.format("%s,%s,%s,%d",
                                             ssid,
                                             timestamp,
                                             dirId,
                                             systime));
                count++;
            }
            cursor.close();
            writer.close();
        } catch (SQLiteException sqe) {
            Log.e(TAG, sqe.getMessage()); 
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (writer != null)
                writer.close();
        }
        // The count covers the rows written before any caught exception, so a partial export
        // returns a partial count; a missing directory returns 0.
        return count;
    }
    /**
     * The days argument is treated as a number of hours by getBackDateInMs; 0 is replaced with
     * 2160 hours. Because this method and recordRecentConnection share the instance lock, inserts
     * and cache loads cannot interleave through these two entry points.
     */
    public synchronized List<RecentConnectionRecord> getClientHistory(String ssid,List<String> bssids, int days, boolean requireAuth)
    {
            // If the hours passed in is 0, default to ninety days.
        int ageInHours = days == 0 ? NINTY_DAYS_IN_HOURS : days;
        long backDateInMs = getBackDateInMs(ageInHours);
        // A non-null result counts as a hit and skips the database, even if it is an empty list.
        // Here and at the end, the caller gets a filtered copy, not the list object the cache holds.
        List<RecentConnectionRecord> records = getRecordsFromCache(ssid);
        if (records != null)
        {
            return filterRecords(records, bssids, backDateInMs, requireAuth);
        }
        records = new ArrayList<RecentConnectionRecord>();
        
        // sqlEscapeString wraps the SSID in single quotes and doubles any embedded quote, so an
        // SSID such as O'Hare is matched as a literal.
        String escapedSsid = DatabaseUtils.sqlEscapeString(ssid);
        try 
        {
            StringBuilder selectBuilder = new StringBuilder();
            selectBuilder.append("select distinct ");
            selectBuilder.append(getColumns());
            selectBuilder.append(" from ");
            selectBuilder.append(TABLE_NAME);
            selectBuilder.append(" where ssid = ");
            selectBuilder.append(escapedSsid);
            // Every row for the ssid is read and cached; bssids, window and requireAuth are
            // applied in memory.
            selectBuilder.append(" order by systime desc");
            String sql = selectBuilder.toString();
            // rawQuery runs the select built above, which returns the columns in mColumns order,
            // so the indexes in the loop below follow that array.
            Cursor cursor = mOpenHelper.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null)
            {
                String ssidAsString; 
                String timestamp;
                String dirId;
                String bssid;
                int connectionStatus;
                int connectionStatusCode;
                int rtnStatus;
                double latitude;
                double longitude;
		int connect_mode;
                int requireAuthentication; 
                int credStatus;
                long systime;
                RecentConnectionRecord recentconnection;
                while (cursor.moveToNext()) 
                {
                    ssidAsString = cursor.getString(0);
                    dirId = cursor.getString(2);
                    systime = cursor.getLong(3);
                    // The stored timestamp text (column 1) is not read; the timestamp is rebuilt
                    // from systime, so records loaded here carry the UTC form of systime.
                    timestamp = StringUtil.getTimeSqlInUTC(systime);
                    bssid = cursor.getString(4);
                    connectionStatus = cursor.getInt(5);
                    connectionStatusCode = cursor.getInt(6);
                    rtnStatus = cursor.getInt(7);
                    latitude = cursor.getDouble(8);
                    longitude = cursor.getDouble(9);
                    connect_mode = cursor.getInt(10);
                    requireAuthentication = cursor.getInt(11);
                    // Column 12 (display) and column 13 (active) are skipped; index 14 is
                    // credstatus.
                    credStatus = cursor.getInt(14);
                    recentconnection =  new RecentConnectionRecord(ssidAsString, 
                                                                                       timestamp, 
                                                                                       dirId,
                                                                                       bssid,
                                                                                       connectionStatus,
                                                                                       connectionStatusCode,
                                                                                       latitude,
                                                                                       longitude,
                                                                                       connect_mode,
                                                                                       requireAuthentication,
                                                                                       rtnStatus,                                                                                     
                                                                                       credStatus,                                                                                       
                                                                                       systime);
                    records.add(recentconnection);            
                }
                cursor.close();
            }            
            // The full, unfiltered list goes into the cache, so later calls with different bssids,
            // window or auth flag can be answered from it. If the query throws, nothing is cached
            // and the next call queries again.
            addRecentConnectionRecordsToCache(ssid, records);
        } catch (SQLiteException sqe) 
        {
            Log.e(TAG, sqe.getMessage());
        }            
        return filterRecords(records, bssids, backDateInMs, requireAuth);
    }
    
    public Vector<RecentConnectionRecord> getRecentConnections()
    {
        Vector<RecentConnectionRecord> recentConnections = new Vector<RecentConnectionRecord>(MAX_ITEMS);
        try{
            // Only successful connections that are still visible are returned, newest first.
            // distinct applies across all fifteen columns, so repeated connections to the same
            // SSID with different details all appear.
            Cursor cursor = mOpenHelper.getReadableDatabase().query(true, TABLE_NAME, mColumns,"connectionstatus=1 and display=1", null, null, null, "systime desc", null);
            if (cursor != null) 
            {
                int count = 0;
                String ssidAsString; 
                String timestamp;
                String dirId;            
                // The count check keeps at most MAX_ITEMS (20) rows even though the query itself
                // has no limit.
                while (cursor.moveToNext() && count < MAX_ITEMS) 
                {
                    count++;
                    ssidAsString = cursor.getString(0);
                    timestamp = cursor.getString(1);
                    dirId = cursor.getString(2);
                    // This three-field constructor leaves out BSSID, status and location, so these
                    // records only suit display of name, time and dirId.
                    recentConnections.add(new RecentConnectionRecord(ssidAsString, timestamp, dirId));            
                }
                cursor.close();
                 
            }
        }catch (SQLiteException sqe) {
            Log.e(TAG, sqe.getMessage()); 
        }
        return recentConnections;
    }

    public int getRecordCount()  
    {
        int count = 0;
        try 
        {
            Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME,
                                                                    new String[] { "count(*)" },
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    count = cursor.getInt(0);
                }
                cursor.close(); 
            }
        } catch (SQLiteException sqe) {
            Log.e(TAG, sqe.getMessage());
        }            
        // Returns 0 both for an empty table and when the query throws, so callers cannot tell the
        // two apart.
        return count;
    }
    
    public void purge(int maxRecords)
    {
        
        synchronized (mRecentConnectionsCache) 
        {
            // The cache is emptied before deleting so that no cached list keeps records the
            // database no longer holds.
            mRecentConnectionsCache.clear();
        }
        
        // 2160 / 24 = 90, so rows with systime more than 90 days in the past are deleted first,
        // before any count-based trimming.
        long backupdate = getbackDateinMilli(NINTY_DAYS_IN_HOURS/24);
        Log.i(TAG, String.format("Purging records older than timestamp %s", getbackDate(NINTY_DAYS_IN_HOURS/24)));
        try
        {
            mOpenHelper.getWritableDatabase().execSQL("delete from recent_connections where systime < " +Long.toString(backupdate));
            mOpenHelper.getWritableDatabase().execSQL("vacuum");
        }catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        int initalCount = getRecordCount();
        if (initalCount > maxRecords) 
        {
            String[] columns = { "systime" };
            // Orders newest first and limits the result to maxRecords rows; moveToLast then lands
            // on the oldest systime that still fits inside the limit.
            Cursor cursor = mOpenHelper.getReadableDatabase().query(false, TABLE_NAME, columns, null, null, null, null, "systime desc", Integer.toString(maxRecords));
            if (cursor != null && cursor.moveToLast()) 
            {
                long systime =  cursor.getLong(0);
                try 
                {
                    // The delete is strict (<), so rows that share the cutoff systime survive. For
                    // example, with maxRecords 3 and systimes 50, 40, 30, 30, 20, the cutoff is 30
                    // and four rows remain.
                    mOpenHelper.getWritableDatabase().execSQL("delete from "+ TABLE_NAME + " where systime"
                             + " < " + Long.toString(systime));
                    mOpenHelper.getWritableDatabase().execSQL("vacuum");
                } catch(Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
                finally
                {
                    cursor.close();
                }
                int finalCount = getRecordCount();
                Log.i(TAG, String.format("purge: records before/after %d/%d", initalCount, finalCount));
            } else {
                if (cursor != null)
                    cursor.close();
                // Reached when the cursor is null or empty, which includes a maxRecords of 0 or
                // less.
                Log.e(TAG, "Unable to purge records");
            }
        } else {
            Log.i(TAG, String.format("%d entries, skipping purge", initalCount));
        }
    }    
    
    public synchronized void recordRecentConnection(RecentConnectionRecord connection,int display)
    {
        insert(connection,display);
    }
    
   
    
    private static class OpenHelper extends SQLiteOpenHelper
    {
        
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }
        
        private void migrateFromVersion1(SQLiteDatabase db)
        {
            Log.i(TAG, "Migarting from version 1");
            try 
            {
                // The old table is renamed so that onCreate can build the current schema under the
                // original name before rows are copied across.
                db.execSQL("alter table " + TABLE_NAME + " rename to " + TABLE_NAME_BACKUP);
            } catch (SQLiteException sqe)
             {
                Log.e(TAG, sqe.getMessage());
            }
            onCreate(db);
            try 
            {
                // Copies ssid, timestamp, dirId and systime, and fills connectionstatus=1,
                // rtnstatus=0, display=1, active=1 and credstatus=-1. The -1 goes in through %s as
                // a literal, not as a bound value.
                String migrationQuery = String.format("insert into %s ("
                        + " %s,%s,%s,"
                        + "%s,%s,%s "
                        + ",%s,%s,%s) "
                        + "select %s,%s,%s,%s,1,0,1,1, %s from %s",
                      TABLE_NAME,
                      mColumns[0], mColumns[1], mColumns[2],
                      mColumns[3], mColumns[5], mColumns[7]
                      , mColumns[12], mColumns[13], mColumns[14],
                      mColumns[0], mColumns[1], mColumns[2],
                      mColumns[3], -1, TABLE_NAME_BACKUP);
                db.execSQL(migrationQuery);
                db.execSQL("drop table " + TABLE_NAME_BACKUP);
            } catch (SQLiteException sqe) {
                Log.e(TAG, sqe.getMessage());
            }
        }
        private void migratefromVerison2(SQLiteDatabase db)
        {
            Log.i(TAG, "Migarting from version 2");
            try 
            {
                db.execSQL("alter table " + TABLE_NAME + " rename to " + TABLE_NAME_BACKUP);
            } catch (SQLiteException sqe)
             {
                Log.e(TAG, sqe.getMessage());
            }
            onCreate(db);
            try 
            {
                // "select *" relies on the version 2 table's columns, id included, matching the
                // first fifteen columns of the new table in order; the trailing -1 fills
                // credstatus.
                String migrationQuery = String.format("insert into %s "
                        + "select *, %s from %s",
                      TABLE_NAME,
                      -1, TABLE_NAME_BACKUP);
                db.execSQL(migrationQuery);
                db.execSQL("drop table " + TABLE_NAME_BACKUP);
            } catch (SQLiteException sqe) {
                Log.e(TAG, sqe.getMessage());
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.i(TAG, "Creating Table ", TABLE_NAME);
            try 
            {
                // The id column comes first, so the numbered data columns here line up with
                // mColumns indexes 0 to 14 shifted by one; any new column must be added to
                // mColumns in the same position.
                String createString = "create table  " + TABLE_NAME + " ("
                         + "id integer primary key autoincrement, "
                         + " ssid text, "//1
                         + " timestamp text, "//2
                         + " dirId text , "//3
                         + "systime long , "//4
                         + "bssid text , "//5
                         + "connectionstatus integer , "//6
                         + "connectionstatuscode integer , "//7
                         + "rtnstatus integer , "//8
                         + "latitude real , "//9
                         + "longitude real , "//10
			 + "connect_mode integer , "//11
			 + " require_auth integer , "//12
                         + "display integer , "//13
                         + "active integer , "//14
                         + "credstatus integer )";   //15               

                         
                db.execSQL(createString);
           } catch (SQLiteException sqe) {
                Log.e(TAG, sqe.getMessage());
           }
         
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only one migration runs per upgrade, and each one ends in onCreate, which builds the
            // current schema directly, so version 1 goes straight to version 3.
            switch (oldVersion)
            {
                case 1:
                     migrateFromVersion1(db);
                    break;
                case 2:
                    migratefromVerison2(db);
                    break;
                // Any other old version has its table dropped and recreated, which discards all
                // stored history.
                default:
                    try 
                    {
                        db.execSQL("drop table " + TABLE_NAME);
                        onCreate(db);
                    } catch (SQLiteException sqe) 
                    {
                        Log.e(TAG, sqe.getMessage());
                    }
            }
        }        
    }    
}
