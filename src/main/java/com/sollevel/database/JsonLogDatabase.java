/*
 * Keeps a local SQLite record of log uploads in three tables, connection, activation and cnc. Each
 * row is keyed by transaction ID and holds a zip file name, status, ticket ID, timestamps, an
 * attempt count and JSON meta info. Callers get the one shared instance from getInstance, insert a
 * row per log, later set its ticket ID and status by transaction ID, count upload attempts, and
 * delete it by zip file name. Readers turn rows into JsonLogInfo objects whose flow field names
 * the source table, and deleteEntry and updateUploadAttempt use that flow to reach the same table
 * again. Public methods are synchronized, and database errors are logged and returned as a zero
 * count or an empty or partial list.
 */
package com.sollevel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.jsonlog.TicketHelper.ActivationMetaDataInfo;
import com.sollevel.jsonlog.TicketHelper.CncMetaDataInfo;
import com.sollevel.jsonlog.TicketHelper.JsonLogInfo;
import com.sollevel.jsonlog.TicketHelper.LogMetaInfo;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JsonLogDatabase
{
    
    private static final String DATABASE_NAME = "jsonlog.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each bump
     * needs a matching oldVersion branch there as well as the same change in the CREATE strings
     * used for fresh installs.
     */
    private static final int DATABASE_VERSION = 5; // Increase the version number when you are changing schema.
    
    private static final String TAG = "OM.JsonLogDatabase";
    //TABLES
    private static final String TABLE_NAME_CONNECTION = "connection";
    /**
     * The table names double as the flow values the readers write into JsonLogInfo, which
     * deleteEntry switches on and updateUploadAttempt uses directly as a table name, so renaming
     * one changes both the schema and the stored flow strings.
     */
    private static final String TABLE_NAME_ACTIVATION = "activation";
    private static final String TABLE_NAME_CNC = "cnc";
    //COLUMN NAMES
    private static final String TRANSACTION_ID = "transactionid";
    /**
     * Filled from the nai argument of insertConnectionData and read back into JsonLogInfo.nai.
     */
    private static final String USER_IDENTITY = "userId";
    private static final String ZIP_FILENAME = "zipfilename";
    private static final String ATTEMPTS = "attempts";
    /**
     * Callers store this as a String even though the column is declared long; isOlder parses it
     * back as milliseconds to compare against System.currentTimeMillis().
     */
    private static final String TIMESTAMP = "timestamp";
    private static final String STATUS = "status";
    private static final String TICKET_ID = "ticketId";
    private static final String SSID = "ssid";
    private static final String BSSID = "bssid";
    private static final String ERROR_TYPE = "errorType";
    /**
     * Set only by updateUploadAttempt, to the current time in milliseconds.
     */
    private static final String TIMESTAMP_UPLOAD = "uploadTimestamp";
    private static final String META_INFO = "metaInfo";

    /**
     * Created by the first getInstance call; the context passed to any later call is ignored.
     */
    private static JsonLogDatabase mInstance = null;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Passed to every JsonLogInfo the readers build.
     */
    private Context mContext;
    private JsonLogDatabase(Context context)
    {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
    }
    /**
     * SQLiteOpenHelper opens jsonlog.db lazily on the first getReadableDatabase or
     * getWritableDatabase call, running onCreate for a new file or onUpgrade when the stored
     * version is lower.
     */
    private static class DatabaseHelper extends 
            SQLiteOpenHelper
    {
        
        /**
         * getJsonLogInfo reads this table by column index, 0 for transactionid through 11 for
         * metaInfo, so the column order here must stay in step with those indexes.
         */
        private static final String CREATE_CONNECTION_TABLE =
                "create table connection(transactionid char(100) primary key, ssid char(100), bssid char(100), userId char(100), timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100), errorType int, metaInfo text);";
        
        /**
         * getAllActivationData reads columns by index, transactionid at 0 through metaInfo at 7;
         * the cnc table below uses the same layout and getAllCncData the same indexes.
         */
        private static final String CREATE_ACTIVATION_TABLE =
                "create table activation(transactionid char(100) primary key, timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100),metaInfo text);";

        private static final String CREATE_CNC_TABLE =
                "create table cnc(transactionid char(100) primary key, timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100),metaInfo text);";

        
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase database)
        {
            // The statements run in order, and an exception skips the remaining ones and is only
            // logged, so onCreate still returns normally.
            try
            {
                database.execSQL(CREATE_ACTIVATION_TABLE);
                database.execSQL(CREATE_CONNECTION_TABLE);
                database.execSQL(CREATE_CNC_TABLE);
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
        	// The branches are cumulative rather than exclusive: from version 2 the first is
        	// skipped and the next three run, while from version 1 all four run in order.
        	if(oldVersion == 1)
        	{
        		// add errorType column
        		database.execSQL("ALTER TABLE " + TABLE_NAME_CONNECTION + " ADD COLUMN " + ERROR_TYPE + " int");
        	}
		    if(oldVersion < 3)
		    {
			    //ADD metainfo column
		        database.execSQL("ALTER TABLE " + TABLE_NAME_CONNECTION
                        + " ADD COLUMN " + META_INFO + " text");
		    }
		    if(oldVersion < 4)
		    {
			    //ADD metainfo column
		        database.execSQL("ALTER TABLE " + TABLE_NAME_ACTIVATION
                        + " ADD COLUMN " + META_INFO + " text");
		    }
		    // A fresh install at version 5 already gets the cnc table from onCreate, so this
		    // branch only runs for databases created before it.
		    if(oldVersion < 5)
		    {
			    //Create cnc table
		        database.execSQL(CREATE_CNC_TABLE);
		    }
        }
        
    }
    

    /**
     * Shared query behind getLatestAuthErrors and getNonAuthFailures, returning connection rows
     * filtered on errorType 1, sorted by timestamp and optionally capped in count.
     */
    private synchronized List<JsonLogInfo> getAuthErrors(int limit , boolean inverse, boolean matchErrorType)
    {
        List<JsonLogInfo> connectionArray = new ArrayList<JsonLogInfo>();
        Cursor connectionCursor = null;
        String where;
        // True keeps rows with errorType = 1, false keeps errorType != 1; a row whose errorType is
        // NULL satisfies neither comparison in SQL, so it appears in neither result.
        if(matchErrorType)
            where = String.format("%s = ?", ERROR_TYPE) ;
        else
            where = String.format("%s != ?", ERROR_TYPE) ;

        // inverse false gives "timestamp DESC", newest first; inverse true leaves the default
        // ascending order, oldest first.
        String order = inverse ? "" : " DESC";
        // A limit of 0 or below becomes null, which queries with no LIMIT at all; a limit of 5
        // becomes "5".
        String limitStr =  limit <= 0 ? null : String.valueOf(limit);
        try
        {
            // error type 1 marks authentication failures
            connectionCursor = mDatabaseHelper.getReadableDatabase().query(TABLE_NAME_CONNECTION, null,
                    where, new String[] {
            		String.valueOf(1)
            },
                    null, null, TIMESTAMP + order, limitStr );
            if(connectionCursor != null)
            {
            while(connectionCursor.moveToNext()) 
            {
                connectionArray.add(getJsonLogInfo(connectionCursor));
            } 
            }
            // If reading fails partway, the catch below logs it and the rows collected so far are
            // still returned.
            return connectionArray;
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        finally
        {
            // Runs on success and on failure, so the cursor is closed on every path.
            if(connectionCursor != null)
                connectionCursor.close();
        }
        return connectionArray;
    }

    public static synchronized JsonLogDatabase getInstance(Context context)
    {
        if(mInstance == null) 
        {
            mInstance = new JsonLogDatabase(context);
        }            
        return mInstance;
    }
    
    // Reads a row of the connection table, columns in table order.
    private JsonLogInfo getJsonLogInfo(Cursor connectionCursor)
    {
        // The timestamp is kept as its string form, the metaInfo JSON goes through
        // LogMetaInfo.parseJson, and flow is set so that deleteEntry and updateUploadAttempt later
        // act on the connection table.
        JsonLogInfo info;
        info = new JsonLogInfo(mContext);
        info.transactionid = connectionCursor.getString(0);
        info.ssid = connectionCursor.getString(1);
        info.bssid = connectionCursor.getString(2);
        info.nai = connectionCursor.getString(3);
        info.timestamp = connectionCursor.getString(4);
        info.uploadTimestamp = connectionCursor.getLong(5);
        info.attempts = connectionCursor.getInt(6);
        info.zipfilename = connectionCursor.getString(7);
        info.status = connectionCursor.getString(8);
        info.ticketId = connectionCursor.getString(9);
        info.errorType = connectionCursor.getInt(10);
        info.metaInfo = LogMetaInfo.parseJson(connectionCursor.getString(11));
        info.flow = TABLE_NAME_CONNECTION;
        return info;
    }
    /**
     * Returns true when the stored timestamp is at least days behind the current time; days is
     * compared directly with a millisecond difference, so it must be given in milliseconds.
     */
    private boolean isOlder(JsonLogInfo info, long days)
    {
        long time = 0;
        try
        {
            // A null or non-numeric timestamp makes Long.parseLong throw NumberFormatException,
            // leaving time at 0.
            time = Long.parseLong(info.timestamp);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, e.getMessage());
        }
        // With timestamp 1000, current time 5000 and days 3000, the difference 4000 is at least
        // 3000, giving true; a time of 0 from a failed parse always gives false.
        if(time != 0 && (System.currentTimeMillis() - time) >= days)
            return true;
        return false;
    }
    //****************************Delete Ops*************************************************
    public synchronized int deleteActivationData(String zipFilename)
    {
        // Deletes every activation row whose zipfilename equals the argument; the column is not
        // unique, so several rows can go, and the count is returned, or 0 on failure.
        int nrows = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            
            StringBuilder buf = new StringBuilder();
            buf.append(ZIP_FILENAME);
            buf.append("=?");
            
            nrows = mSQLiteDatabase.delete(TABLE_NAME_ACTIVATION, buf.toString(),
                    new String[] { zipFilename });
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return nrows;
    }

    /**
     * Same as deleteActivationData but against the cnc table.
     */
    public synchronized int deleteCncData(String zipFilename)
    {
        int nrows = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            
            StringBuilder buf = new StringBuilder();
            buf.append(ZIP_FILENAME);
            buf.append("=?");
            
            nrows = mSQLiteDatabase.delete(TABLE_NAME_CNC, buf.toString(),
                    new String[] { zipFilename });
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return nrows;
    }


    /**
     * Same as deleteActivationData but against the connection table.
     */
    public synchronized int deleteConnectionData(String zipFilename)
    {
        int nrows = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            StringBuilder buf = new StringBuilder();
            buf.append(ZIP_FILENAME);
            buf.append("=?");
            nrows = mSQLiteDatabase.delete(TABLE_NAME_CONNECTION, buf.toString(),
                    new String[] { zipFilename });
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return nrows;
    }
    
    /**
     * Routes to the matching delete method by flow, which is one of the three table names the
     * readers put into JsonLogInfo.flow.
     */
    public synchronized long deleteEntry(String flow, String zipFilename)
    {
        long ret = 0;
        // A switch on a null String throws NullPointerException, and nothing here catches it.
        switch(flow)
        {
            case TABLE_NAME_CONNECTION:
            {
                ret = deleteConnectionData(zipFilename);
                break;
            }
            case TABLE_NAME_ACTIVATION:
            {
                ret = deleteActivationData(zipFilename);
                break;
            }
            case TABLE_NAME_CNC:
            {
                ret = deleteCncData(zipFilename);
                break;
            }
            // An unknown flow deletes nothing and returns 0.
            default:
            {
                break;
            }
        }
        return ret;
    }
    
    //****************************Insert Ops*************************************************
    public synchronized long insertActivationData
        (String transactionId, String time, String zipFilename
                                                  , String status, ActivationMetaDataInfo info)
    {
        // Returns the new row ID, or 0 when SQLite rejects the insert.
        long number = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(TRANSACTION_ID, transactionId);
            cv.put(TIMESTAMP, time);
            cv.put(ZIP_FILENAME, zipFilename);
            cv.put(STATUS, status);
            // With null info the metaInfo column stays NULL, and getAllActivationData later passes
            // that null to ActivationMetaDataInfo.parseJson.
            if(info != null)
            {
                cv.put(META_INFO, info.toJsonString());
            }
            // A repeated transactionid breaks the primary key and throws
            // SQLiteConstraintException, a subclass of SQLiteException, so it is logged and 0 is
            // returned; attempts and uploadTimestamp stay NULL until updateUploadAttempt writes
            // them.
            number = mSQLiteDatabase.insertOrThrow(TABLE_NAME_ACTIVATION, null, cv);
        }
        catch(SQLiteException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return number;
    }

    public synchronized long insertCncData
        (String transactionId, String time, String zipFilename
                                                  , String status, CncMetaDataInfo info)
    {
        // Mirrors insertActivationData against the cnc table, serialising CncMetaDataInfo into
        // metaInfo when one is given.
        long number = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(TRANSACTION_ID, transactionId);
            cv.put(TIMESTAMP, time);
            cv.put(ZIP_FILENAME, zipFilename);
            cv.put(STATUS, status);
            if(info != null)
            {
                cv.put(META_INFO, info.toJsonString());
            }
            number = mSQLiteDatabase.insertOrThrow(TABLE_NAME_CNC, null, cv);
        }
        catch(SQLiteException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return number;
    }

    public synchronized long insertConnectionData(String transactionId 									
									, String ssid, String bssid, String nai
									, String time, String zipFilename
									, String status 
                                    , int errorType, String metaInfo 
									)
    {
		// metaInfo arrives already as a JSON string, and errorType is always written, so rows
		// inserted here always carry an errorType that getAuthErrors can filter on.
		long number = 0;
        try
        {
	        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	        Log.i(TAG, "inserting connection data to mSQLiteDatabase : ", 
                transactionId, ssid, bssid, time, zipFilename, status);
	        ContentValues cv = new ContentValues();
            cv.put(TRANSACTION_ID, transactionId);
            cv.put(SSID, ssid);
            cv.put(BSSID, bssid);
            cv.put(USER_IDENTITY, nai);
            cv.put(TIMESTAMP, time);
            cv.put(ZIP_FILENAME, zipFilename);
            cv.put(STATUS, status);
            cv.put(ERROR_TYPE, errorType);
            cv.put(META_INFO, metaInfo);

	        number = mSQLiteDatabase.insertOrThrow(TABLE_NAME_CONNECTION, null, cv);
        }
        catch(SQLiteException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
		return number;
	}
    //******Update methods*****
    public synchronized int updateActivationTicketIdAndStatus(String ticketId, String status , 
        String transactionId)
    {
        // Sets ticketId and status on the activation row with this transaction ID and returns the
        // number of rows changed, which is 0 when no row matches or the update fails.
        int nrows = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            Log.i(TAG, 
                "updating activation data to mSQLiteDatabase : ", ticketId, status, transactionId);
            
            ContentValues cv = new ContentValues();
            cv.put(TICKET_ID, ticketId);
            cv.put(STATUS, status);
    
            nrows = mSQLiteDatabase.update(TABLE_NAME_ACTIVATION, cv,
                    TRANSACTION_ID + "=?",
                    new String[] { transactionId });
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return nrows;
    }

    public synchronized int updateCncTicketIdAndStatus(String ticketId, String status , 
        String transactionId)
    {
        // Same as the activation update but against the cnc table.
        int nrows = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            Log.i(TAG, 
                "updating activation data to mSQLiteDatabase : ", ticketId, status);
            
            ContentValues cv = new ContentValues();
            cv.put(TICKET_ID, ticketId);
            cv.put(STATUS, status);
    
            nrows = mSQLiteDatabase.update(TABLE_NAME_CNC, cv,
                    TRANSACTION_ID + "=?",
                    new String[] { transactionId });
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return nrows;
    }


    public synchronized int updateConnectionTicketIdAndStatus(String ticketId, String status ,
            String transactionId)
    {
        // Same as the activation update but against the connection table.
        int nrows = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            Log.i(TAG, 
                "updating connection data to mSQLiteDatabase : ", ticketId, status, transactionId);
            
            ContentValues cv = new ContentValues();
            cv.put(TICKET_ID, ticketId);
            cv.put(STATUS, status);
            
            nrows = mSQLiteDatabase.update(TABLE_NAME_CONNECTION, cv,
                TRANSACTION_ID + "=?"
              , new String[] { transactionId });
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return nrows;
    }
    public synchronized long updateUploadAttempt(JsonLogInfo info)
    {
        // Writes one more attempt and the current time on the row matching info.transactionid,
        // returning the number of rows changed.
        long number = 0;
        try
        {
            SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            
            ContentValues cv = new ContentValues();
            // The count is built from the in-memory value, not re-read from the table:
            // info.attempts of 2 stores 3, so info must come from a recent read for the count to
            // stay accurate.
            cv.put(ATTEMPTS, info.attempts + 1);
            cv.put(TIMESTAMP_UPLOAD, System.currentTimeMillis());
    
            // info.flow is used as the table name, so info must come from one of the readers,
            // which are the only places that set it.
            number = mSQLiteDatabase.update(info.flow, cv,
                    TRANSACTION_ID + "=?",
                    new String[] { info.transactionid });
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return number;
    }
    
    public synchronized List<JsonLogInfo> getAllConnectionData()
    {
        // Reads every connection row in whatever order SQLite returns them; an empty table gives
        // an empty list.
        List<JsonLogInfo> connectionArray = new ArrayList<JsonLogInfo>();
        Cursor connectionCursor = null;
        try
        {
            connectionCursor = mDatabaseHelper.getReadableDatabase().query(
                TABLE_NAME_CONNECTION, null, null, null, null, null, null);
            while(connectionCursor.moveToNext()) 
            {
                connectionArray.add(getJsonLogInfo(connectionCursor));
            }
            return connectionArray;
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        finally
        {
            if(connectionCursor != null)
                connectionCursor.close();
        }
        return connectionArray;
    }
    public synchronized List<JsonLogInfo> getLatestAuthErrors(int limit)
    {
        // Up to limit connection rows with errorType 1, newest first.
        return getAuthErrors(limit, false, true);
    }
    public synchronized List<JsonLogInfo> getNonAuthFailures(int limit)
    {
        // Up to limit connection rows whose errorType is not 1, oldest first.
        return getAuthErrors(limit, true, false);
    }

	public synchronized List<JsonLogInfo> getOldestEntries(long days) 
    {
	    // Collects rows from all three tables that isOlder accepts, connection first, then
	    // activation, then cnc; the nested calls are synchronized too, which works because Java
	    // monitors are reentrant on the same thread.
	    List<JsonLogInfo> logFiles = new ArrayList<JsonLogInfo>();

	    // get connections From DATABASE
	    List<JsonLogInfo> connections = getAllConnectionData();  
	    for(JsonLogInfo info : connections)
	    {
	        if(isOlder(info, days))
	        {
	            logFiles.add(info);
	        }
	    }
	    // get activations From DATABASE
	    List<JsonLogInfo> activations = getAllActivationData();
	    for(JsonLogInfo info : activations)
	    {
	    	if(isOlder(info, days))
	    	{
	    		logFiles.add(info);
	    	}
	    }
        // get cnc entries From DATABASE
        List<JsonLogInfo> cnc= getAllCncData();
        for(JsonLogInfo info : cnc)
        {
            if(isOlder(info, days))
            {
                logFiles.add(info);
            }
        }
	    return logFiles;
	 }

    public synchronized List<JsonLogInfo> getAllActivationData()
    {
        // Builds JsonLogInfo objects from activation rows; the connection-only fields (ssid,
        // bssid, nai, errorType, metaInfo) are left unset, and the meta info goes into
        // activationMetaInfo instead.
        List<JsonLogInfo> activationArray = new ArrayList<JsonLogInfo>();
        Cursor activationCursor = null;
        try
        {
            activationCursor = mDatabaseHelper.getReadableDatabase().query(
                TABLE_NAME_ACTIVATION, null, null, null, null, null, null);
            ActivationMetaDataInfo activationMetaInfo = null;
            while(activationCursor.moveToNext()) 
            {
            	JsonLogInfo info = new JsonLogInfo(mContext);
            	info.transactionid = activationCursor.getString(0);
            	info.timestamp = activationCursor.getString(1);
                info.uploadTimestamp = activationCursor.getLong(2);
                info.attempts = activationCursor.getInt(3);
                info.zipfilename = activationCursor.getString(4);
                info.status = activationCursor.getString(5);
                info.ticketId = activationCursor.getString(6);
                // The variable is reassigned on each row, so every JsonLogInfo gets its own parsed
                // object.
                activationMetaInfo = ActivationMetaDataInfo.parseJson
                    (activationCursor.getString(7));
                info.activationMetaInfo = activationMetaInfo;
            	info.flow = TABLE_NAME_ACTIVATION;
                activationArray.add(info);
            } 
            return activationArray;
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        finally
        {
            if(activationCursor != null)
                activationCursor.close();
        }
        return activationArray;
    }

    public synchronized List<JsonLogInfo> getAllCncData()
    {
        // Same row mapping as getAllActivationData, against the cnc table, with the meta info
        // parsed into cncMetaDataInfo.
        List<JsonLogInfo> cyncArray = new ArrayList<JsonLogInfo>();
        Cursor cursor = null;
        try
        {
            cursor = mDatabaseHelper.getReadableDatabase().query(
                TABLE_NAME_CNC, null, null, null, null, null, null);
            CncMetaDataInfo metaInfo = null;
            while(cursor.moveToNext()) 
            {
            	JsonLogInfo info = new JsonLogInfo(mContext);
            	info.transactionid = cursor.getString(0);
            	info.timestamp = cursor.getString(1);
                info.uploadTimestamp = cursor.getLong(2);
                info.attempts = cursor.getInt(3);
                info.zipfilename = cursor.getString(4);
                info.status = cursor.getString(5);
                info.ticketId = cursor.getString(6);
                metaInfo = CncMetaDataInfo.parseJson
                    (cursor.getString(7));
                info.cncMetaDataInfo = metaInfo;
            	// The cnc flow lets deleteEntry route to deleteCncData and lets
            	// updateUploadAttempt update the cnc table.
            	info.flow = TABLE_NAME_CNC;
                cyncArray.add(info);
            } 
            return cyncArray;
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return cyncArray;
    }
}
