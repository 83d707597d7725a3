/*
 * Keeps a blacklist_network SQLite table in two database files, where a user preference picks
 * which file serves queries and which one is refilled. getInstance wraps the query file and
 * getUpdateInstance wraps the update file; both are static singletons. The update loader clears
 * the update copy and parses the configured XML files into it through a ManualLoginParser that is
 * handed the helper. swapInstances then closes both helpers, flips the preference and resets the
 * cached count, so the next getInstance opens the freshly loaded file. checkDbUpgrade opens the
 * query file so a version change runs onUpgrade, and reloads records into it when that happens.
 */
package com.sollevel.data.ManualLogin;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.data.CMPolicyXml;
import com.sollevel.data.Config;
import com.sollevel.data.ManualLoginParser;
import com.sollevel.data.OMFilename;
import com.sollevel.data.UserPref;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ManualLoginNetworkHelper
{
    /**
     * The file depends on the A/B preference. When it is true, the query instance opens
     * blnwrk_a.db and the update instance opens blnwrk_b.db; when it is false the roles swap. If
     * building the open helper throws, the exception is only logged and mDbOpenHelper stays null.
     */
    private ManualLoginNetworkHelper(Context context, boolean updateInstance)
    {
        String queryDbName = BLNWRK_A;
        String updateDbName = BLNWRK_B;

        if (UserPref.getInstance(context).isUsingBlacklistDbA() == false) {
            queryDbName = BLNWRK_B;
            updateDbName = BLNWRK_A;
        }
        Log.i(TAG, String.format("query=%s update=%s", queryDbName, updateDbName));
        
        String fname = queryDbName;
        if (updateInstance) {
            fname = updateDbName;
        }
        try {
            mDbOpenHelper = new DbOpenHelper(context, fname, null, DATABASE_VERSION);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Opening the query file with getReadableDatabase is what runs onCreate or onUpgrade. If
     * onUpgrade dropped and recreated the table, the table is empty, so the records are reloaded
     * into the query copy with updateDB true. This also sets the shared static mContext that the
     * loaders read.
     */
    public static void checkDbUpgrade(Context context)
    {
        mContext = context;
        String queryDbName = BLNWRK_A;
        String updateDbName = BLNWRK_B;

        if (UserPref.getInstance(context).isUsingBlacklistDbA() == false) {
            queryDbName = BLNWRK_B;
            updateDbName = BLNWRK_A;
        }
        Log.i(TAG, String.format("query=%s update=%s", queryDbName, updateDbName));
        
        DbOpenHelper dboh = null;
        try {
            // this may cause database to be upgraded.
            dboh = new DbOpenHelper(context, queryDbName, null, DATABASE_VERSION);
            SQLiteDatabase dbh = dboh.getReadableDatabase();
            String[] columns = { "count(*)" };
            // The count is never read; the query only forces the open and any pending upgrade.
            Cursor c = dbh.query("blacklist_network", columns, null, null, null, null, null);
            c.close();
            // mIsUpgraded is set only inside onUpgrade on this freshly built helper, so it
            // reflects this one open.
            if (dboh.isUpgraded()) {
                dboh.close();
                loadBlacklistNetworkRecords(mContext, true);
            }
            
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (dboh != null) {
                dboh.close();
            }
        }
    }
    
    /**
     * Ignores a null stream and logs, rather than throws, an IOException from close.
     */
    private static void close(InputStream is)
    {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * The file choice is fixed when the singleton is created, so after the preference flips only
     * swapInstances clearing mInstance lets a new instance open the other file. Each call also
     * overwrites the shared static context.
     */
    public static synchronized ManualLoginNetworkHelper getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new ManualLoginNetworkHelper(context, false);
        }
        mContext = context;
        return mInstance;
    }
    
    /**
     * Returns 0 when the cursor has no row or a SQLiteException occurs, so an error reads the same
     * as an empty table.
     */
    private int getRecordCount()
    {
        int count = 0;
        try {
            SQLiteDatabase dbh = mDbOpenHelper.getReadableDatabase();
            String[] columns = { "count(*)" };
            Cursor c = dbh.query("blacklist_network", columns, null, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
                c.close();
            }
            
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        return count;
    }

    /**
     * The update-file singleton is the copy that loaders clear and refill while queries keep using
     * the other file.
     */
    public static synchronized ManualLoginNetworkHelper getUpdateInstance(Context context)
    {
        if (mUpdateInstance == null) {
            mUpdateInstance = new ManualLoginNetworkHelper(context, true);
        }
        mContext = context;
        return mUpdateInstance;
    }
    
    /**
     * Returns true only if every path parses. The first failure stops the loop with false and
     * leaves rows from earlier files in place; for example, with paths [x, y] where y fails, x's
     * rows stay and the result is false. With an empty path list the result stays true from the
     * config check.
     */
    public static boolean loadBlacklistNetworkRecords(final Context context)
    {
        ArrayList<String> paths = new ArrayList<String>();
        boolean result = false;
        try {
            result = Config.getUpdateInstance(context).isValid();
            
            // Returning here happens before delete, so the update copy keeps its previous rows.
            if (!result) {
                Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
                return result;
            }
            
            ManualLoginNetworkHelper dataBaseHelper = getUpdateInstance(context);
            // Clearing first keeps a new load from piling onto the rows of the last one.
            dataBaseHelper.delete();

            ManualLoginParser mlParser = new ManualLoginParser(dataBaseHelper);
            
            // mContext was just set to this same context by getUpdateInstance.
            paths = ManualLoginParser.getBlacklistNetworkFile(mContext,false);
            for(int i =0;i<paths.size();i++)
            {
                InputStream blacklist = null;
                try {
                    blacklist = new FileInputStream(paths.get(i));
                    mlParser.readXML(blacklist);
                    result = true;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    result = false;
                    break;
                } finally {
                    close(blacklist);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result = false;
        }

        return result;
    }
    
    /**
     * With updateDB true, loads into the query copy from getInstance without deleting first, using
     * the main Config and the path list from getBlacklistNetworkFile with true. With updateDB
     * false it delegates to the update-copy loader. checkDbUpgrade calls it with true after
     * onUpgrade has left the table empty.
     */
    public static boolean loadBlacklistNetworkRecords(Context context, boolean updateDB) {

        boolean result = false;
        mContext = context;
        mResources = mContext.getResources();

        if (updateDB) {
            ArrayList<String> paths = new ArrayList<String>();
            try {
                result = Config.getInstance(mContext).isValid();
                if (!result) {
                    Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
                    return result;
                }

                ManualLoginNetworkHelper dataBaseHelper = getInstance(mContext);
                ManualLoginParser mlParser = new ManualLoginParser(dataBaseHelper);

                paths = ManualLoginParser.getBlacklistNetworkFile(mContext, true);
                // The loop follows the same stop-at-first-failure rule as the update loader; the
                // logs print the whole path list, not the failing path.
                if (paths.size() > 0) {
                    for(int i =0; i<paths.size();i++) {
                        InputStream blacklist = null;
                        try {
                            blacklist = new FileInputStream(paths.get(i));
                            mlParser.readXML(blacklist);
                            result = true;
                        } catch (FileNotFoundException f) {
                            result = false;
                            Log.e(TAG, String.format("XML file not found %s %s",paths,f.getMessage()));
                            break;
                        } catch (Exception e) {
                            result = false;
                            Log.e(TAG, String.format("Exception for file: %s %s",paths,e.getMessage()));
                            break;
                        } finally {
                            close(blacklist);
                        }
                    }
                } else {
                    // tryAppPackageParsing logs its own IO errors and skips a missing resource, so
                    // true here does not mean any rows were loaded.
                    tryAppPackageParsing(mlParser);
                    result = true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = loadBlacklistNetworkRecords(mContext);
        }

        return result;
    }
    
    /**
     * bindString rejects null, so absent values are stored as empty strings instead.
     */
    private String nullToEmpty(String s)
    {
        if (s == null)
            return "";
        else
            return s;
    }
    
    /**
     * Call only after a load into the update copy has finished. Example: with the preference true
     * (query A, update B), after the swap it is false, so the next getInstance opens B and the
     * next getUpdateInstance opens A. The count reset makes getMLRecordCount recount from the new
     * query file.
     */
    public static synchronized void swapInstances(Context context)
    {
        if (mInstance != null) {
            mInstance.close();
        }
        if (mUpdateInstance != null) {
            mUpdateInstance.close();
        }
        
        mInstance = null;
        mUpdateInstance = null;
        boolean cur = UserPref.getInstance(context).isUsingBlacklistDbA();
        UserPref.getInstance(context).setUsingBlacklistDbA(!cur);
        Log.i(TAG, "swapInstances: isUsingBlNwrkDbA=" + UserPref.getInstance(context).isUsingBlacklistDbA());
        mManualLoginCount = 0;
    }
    
    /**
     * Searches raw resources, xml resources and assets in that order, first for GlobalCMPolicy.xml
     * and then for the CM policy file. If neither is found, nothing is parsed. Only an IOException
     * from parsing is caught here; other exceptions reach the caller's catch.
     */
    private static void tryAppPackageParsing(ManualLoginParser mlParser) {
        Config.EnumResLocation locations[] = {
                Config.EnumResLocation.Res_Raw,
                Config.EnumResLocation.Res_Xml,
                Config.EnumResLocation.Assets,
        };
        
        InputStream input = Config.findBundledResource(locations, FILENAME); 
        if (input == null) {
            // fall back to the CM policy file
            input = Config.findBundledResource(locations, CM_FILENAME);
        }
        if (input != null) {
            try {
                mlParser.readXML(input);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                close(input);
            }
        }   
    }

    /**
     * beginTransaction, setTransactionSuccessful and endTransaction must be used as a set on one
     * helper. Rows written in between commit only if setTransactionSuccessful ran before
     * endTransaction.
     */
    public void beginTransaction()
    {
        SQLiteDatabase dbh = mDbOpenHelper.getWritableDatabase();
        dbh.beginTransaction();
    }

    /**
     * swapInstances calls this before dropping the singletons, so the compiled insert is released
     * before its database closes.
     */
    public void close()
    {
        if (mInsert != null)
            mInsert.close();
        
        if (mDbOpenHelper != null)
            mDbOpenHelper.close();
    }

    /**
     * vacuum reclaims the file space freed by the delete. Failures are only logged, so callers
     * cannot tell that the clear failed.
     */
    public void delete() 
    {     
        try {
            SQLiteDatabase dbh = mDbOpenHelper.getWritableDatabase();        
            dbh.execSQL("delete from blacklist_network");
            dbh.execSQL("vacuum");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    public void endTransaction()
    {
        SQLiteDatabase dbh = mDbOpenHelper.getWritableDatabase();
        dbh.endTransaction();
    }

    /**
     * The count is held in a static shared by both instances, and 0 means "not counted yet", so an
     * empty table is recounted on every call.
     */
    public int getMLRecordCount()
    {
        if (mManualLoginCount == 0) {
            mManualLoginCount = getRecordCount();
        }
        return mManualLoginCount;
    }
    
    /**
     * The insert statement is compiled once and reused for later rows. Returns false on a
     * SQLiteException and true after executeInsert. Example: insert("Cafe", null,
     * "DoNotShowAsiPass", "ManualNetworkLogin") stores mac as "".
     */
    public boolean insert(String ssid, String mac, String filterAction, String filter)
    {
        boolean result = false;
        try {
            if (mInsert == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("insert into ").append("blacklist_network");
                sb.append(" (")
                  .append("ssid").append(", ")
                  .append("mac").append(",")
                  .append("filterAction").append(", ")
                  .append("filter")
                ;
                sb.append(") values (?, ?, ?, ?)");
                SQLiteDatabase dbh = mDbOpenHelper.getWritableDatabase();
                mInsert = dbh.compileStatement(sb.toString());
            }
            // SQLite bind positions start at 1.
            int index = 1;
            mInsert.bindString(index++,  nullToEmpty(ssid));
            mInsert.bindString(index++,  nullToEmpty(mac));
            mInsert.bindString(index++,  nullToEmpty(filterAction));
            mInsert.bindString(index++,  nullToEmpty(filter));
            mInsert.executeInsert();
            result = true;
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * remove all entries from database with filter=BlackList
     */
    public void removeBlackListEntries()
    {
        try {
            // sqlEscapeString wraps the value in quotes, so the statement compares filter to the
            // literal 'BlackList'.
            String sel = DatabaseUtils.sqlEscapeString("BlackList");
            SQLiteDatabase dbh = mDbOpenHelper.getWritableDatabase(); 
            dbh.execSQL("delete from blacklist_network WHERE filter = " + sel);
            
        } catch (SQLiteException e) {
            Log.d(TAG, e.getMessage());
        }
    }
    
    /**
     * Rows are filtered by ssid, filterAction and filter as escaped literals; mac is checked per
     * row in cursor order. The first row whose mac is empty or "any" (any case) returns a record
     * with mac "any". A row whose mac equals the argument exactly (case-sensitive) returns that
     * mac. Returns null if no row matches or on a SQLiteException. Example: with rows (Cafe, AA)
     * and then (Cafe, any), looking up BB skips the first row and returns (Cafe, any).
     */
    public ManualLoginNetworkRecord select(String ssid, String mac, String filterAction, String filter)
    {
        ManualLoginNetworkRecord record = null;
        try {
            String sel = String.format("ssid" + "=" + "%s" + " AND " + "filterAction" + "=" + "%s" 
                    + " AND " + "filter" + "=" + "%s",
                            DatabaseUtils.sqlEscapeString(ssid), DatabaseUtils.sqlEscapeString(filterAction),
                            DatabaseUtils.sqlEscapeString(filter));   
            SQLiteDatabase dbh = mDbOpenHelper.getReadableDatabase();  
            Cursor c = dbh.query(true, "blacklist_network", blNetworkColumns, sel, null, null,
                        null, null, null);

            if (c != null) {
                if (c.moveToFirst()){
                    do {
                        if ((c.getString(1).equalsIgnoreCase("any")) || (StringUtil.isNullOrEmpty(c.getString(1)))) {
                            record = new ManualLoginNetworkRecord(c.getString(0), "any");
                            break;
                        } else if (c.getString(1).equals(mac)) {
                            record = new ManualLoginNetworkRecord(c.getString(0), c.getString(1));
                            break;
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (SQLiteException e) { 
            Log.e(TAG, e.getMessage());
        }
        return record;
    }

    public void setTransactionSuccessful()
    {
        SQLiteDatabase dbh = mDbOpenHelper.getWritableDatabase();
        dbh.setTransactionSuccessful();
    }
    
    /**
     * Stays null if constructing the open helper threw.
     */
    private DbOpenHelper mDbOpenHelper;
    private String blNetworkColumns[] = {
        "ssid",
        "mac",
        "filterAction",
        "filter"
    };
    /**
     * Compiled lazily by insert against this instance's database.
     */
    private SQLiteStatement mInsert;
    private static ManualLoginNetworkHelper mUpdateInstance; 
    private static ManualLoginNetworkHelper mInstance;
    /**
     * One static context shared by both instances and overwritten by getInstance,
     * getUpdateInstance, checkDbUpgrade and the two-argument loader.
     */
    private static Context mContext;
    private static Resources mResources;
    private static int mManualLoginCount = 0;
    /**
     * Raising this makes the next open run onUpgrade, which wipes the table; checkDbUpgrade then
     * reloads it.
     */
    private final static int DATABASE_VERSION = 1;
    private final static String TAG = "OM.ManualLoginNetworkHelper";
    private final static String BLNWRK_A = "blnwrk_a.db";
    private final static String BLNWRK_B = "blnwrk_b.db";
    
    private final static OMFilename FILENAME = new OMFilename("GlobalCMPolicy", "XML".toLowerCase(Locale.US));
    private final static OMFilename CM_FILENAME = CMPolicyXml.FILENAME;
    
    private static class DbOpenHelper extends SQLiteOpenHelper
    {
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
            
        }
        
        /**
         * True only after onUpgrade has run on this object.
         */
        public boolean isUpgraded()
        {
            return mIsUpgraded;
        }

        /**
         * The four text columns match the names used by insert and blNetworkColumns; id is an
         * autoincrement key the code never reads.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.i(TAG, "onCreate");
            StringBuilder sb = new StringBuilder();
         // create blacklist table
            sb.append("create table ").append("blacklist_network").append(" (");
            sb.append("id").append(" integer primary key autoincrement,  ");
            sb.append("ssid").append(" text,  ");
            sb.append("mac").append(" text,  ");
            sb.append("filterAction").append(" text,  ");
            sb.append("filter").append(" text)");
              
            db.execSQL(sb.toString()); 

        }

        /**
         * Discards all rows whatever the version numbers are; the data returns only by reloading
         * the XML.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i(TAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
            db.execSQL("drop table " + "blacklist_network");
            onCreate(db);
            mIsUpgraded = true;
        }
        
        private boolean mIsUpgraded = false;
    }
}
