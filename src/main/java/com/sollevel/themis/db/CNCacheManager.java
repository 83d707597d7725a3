package com.sollevel.themis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.util.Log;

import java.util.LinkedHashMap;

/**
 * Class for local cache based on Android SQLite database. 
 * The table schema contains the following: 
 * id : cellular network id
 * response: The latest Themis AP response for this cellular network
 * expiry_time: When the Themis AP response expires
 * 
 * Only one response (per cellular network) is cached, the existing one overwritten with the new
 */
public class CNCacheManager {
	private static final String TAG = "OM.Themis.Cellular.CNCacheManager";
	private static final String CELLULAR_NETWORKS_TABLE = "cellular_networks_cache";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_RESPONSE = "response";
	private static final String COLUMN_EXPIRY_TIME = "expiry_time";
	/**
	 * In-memory mirror keyed by getUniqueId. It holds the raw JSON string, which is parsed again
	 * on every read.
	 */
	private LinkedHashMap<String, CachedThemisResponse> mLocalCache = new LinkedHashMap<String, CachedThemisResponse>();
	
	/**
	 * Entries expire 3,600,000 ms (60 * 60 * 1000) after they are added.
	 */
	private final int TTL = 60 * 60 * 1000; // 1 hour
	
	/**
	 * The id is the primary key, so at most one row exists per cellular network.
	 */
	private static final String CREATE_CELLULAR_CACHE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + CELLULAR_NETWORKS_TABLE +
			"(" +
			COLUMN_ID + " TEXT PRIMARY KEY," +
			COLUMN_RESPONSE + " TEXT NOT NULL," +
			COLUMN_EXPIRY_TIME + " INTEGER NOT NULL" +
			")";
	
	/**
	 * Adds response object to the in-memory cache
	 * @param cellularNetworkInfo
	 * @param Responsedata
	 * @param expiryTime
	 */
	private void addResponseToLocalCache(CellularNetworkInfo cellularNetworkInfo, String Responsedata, long expiryTime) {
		CachedThemisResponse response = new CachedThemisResponse(expiryTime, Responsedata);
		mLocalCache.put(cellularNetworkInfo.getUniqueId(), response);
	}
	
	/**
	 * Removes cached responses from local cache and db
	 * @param db
	 * @param cellularNetworkInfo
	 */
	private synchronized void delete(SQLiteDatabase db, CellularNetworkInfo cellularNetworkInfo) {
		String cellularNetworkId = cellularNetworkInfo.getUniqueId();
		try {
			db.delete(
					CELLULAR_NETWORKS_TABLE,
					String.format("%s =?", COLUMN_ID),
					new String[]{cellularNetworkId});
		}
		catch (Exception e) {
			Log.e(TAG, "Could not delete data from cellular networks cache id = ", cellularNetworkId);
		}
		
		mLocalCache.remove(cellularNetworkId);
	}
	
	/**
	 * Adds ThemisCNResponse to local cache and db
	 * @param db
	 * @param themisResponse
	 */
	public synchronized void add(SQLiteDatabase db, ThemisCNResponse themisResponse) {
		if (themisResponse == null)
			return;
		CellularNetworkInfo cellularNetworkInfo = themisResponse.CellularNetwork;
		
		String cellularNetworkId = cellularNetworkInfo.getUniqueId();
		try {
			Log.d(TAG, "Adding data for cellular network ", cellularNetworkId);
			String responseData = themisResponse.toJsonString(); 
			long expiryTime = System.currentTimeMillis() + TTL;

			// Remove any existing entry before inserting the new one
			delete(db, cellularNetworkInfo);
			
			ContentValues contentValues = new ContentValues();
			contentValues.put(COLUMN_ID, cellularNetworkId);
			contentValues.put(COLUMN_RESPONSE, responseData);
			contentValues.put(COLUMN_EXPIRY_TIME, expiryTime);
			long rowId = db.insert(CELLULAR_NETWORKS_TABLE, null, contentValues);
			// The memory cache is updated even when the insert returned -1. The response is then
			// served from memory until performCacheMaintenance clears it.
			addResponseToLocalCache(cellularNetworkInfo, responseData, expiryTime);
			
			if (rowId == -1)
				Log.i(TAG, String.format("Failed to add %s data to cellular networks cache", cellularNetworkId));
			else
				Log.d(TAG, String.format("Added data for cellular %s => %s", cellularNetworkId, responseData));
		}
		catch (Exception e) {
			Log.e(TAG, "Could not add %s data to networks cache ", cellularNetworkId);
		}
	}
	
	public void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_CELLULAR_CACHE_TABLE);
	}
	
	public void deleteTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + CELLULAR_NETWORKS_TABLE);		  
	}

	/**
	 * Retrieves the latest ThemisCNResponse (local cache first, DB otherwise) for a given cellular network.
	 * @param db
	 * @param cellularNetworkInfo
	 * @return ThemisCNResponse if one is found, null otherwise
	 */
	public synchronized ThemisCNResponse getResponse(
			SQLiteDatabase db, CellularNetworkInfo cellularNetworkInfo, boolean ignoreExpiry) {
		// A memory hit returns without touching the DB.
		ThemisCNResponse themisResponse = getResponseFromLocalCache(cellularNetworkInfo, ignoreExpiry);
		if (themisResponse != null)
			return themisResponse;
		
	    Cursor cursor = null;
	    try {
	    	String cellNetworkId = cellularNetworkInfo.getUniqueId();
			cursor = db.query(
					CELLULAR_NETWORKS_TABLE, // table name
					new String[]{COLUMN_ID, COLUMN_RESPONSE, COLUMN_EXPIRY_TIME}, // column name(s)
					String.format("%s = ?", COLUMN_ID), // where clause string format
					new String[]{cellNetworkId}, // where clause string arguments
					null, // groupby
					null, // having
					null); // orderby
			
			// Because of the primary key this loop sees at most one row. Its data overwrites the
			// memory entry.
			while (cursor.moveToNext()) {
				cursor.getString(0);
			    String jsonResponse = cursor.getString(1);
			    long expiryTime = cursor.getLong(2);
			    addResponseToLocalCache(cellularNetworkInfo, jsonResponse, expiryTime);
			}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, e.getMessage());
	    }
	    finally {
	    	if (cursor!= null)
	    		cursor.close();
	    }
	    
		// The DB row is checked against expiry only here. An expired row is loaded into memory but
		// still returns null unless ignoreExpiry is set.
		themisResponse = getResponseFromLocalCache(cellularNetworkInfo, ignoreExpiry);
		if (themisResponse != null) {
			Log.i(TAG, String.format("Cached response for cellular network %s => %s", cellularNetworkInfo.getUniqueId(), themisResponse.toJsonString()));
		}
		return themisResponse;
	}
	
	public synchronized ThemisCNResponse getResponseFromLocalCache(CellularNetworkInfo cellularNetworkInfo, boolean ignoreExpiry) {
		CachedThemisResponse response = mLocalCache.get(cellularNetworkInfo.getUniqueId());
		// A missing entry or a parse failure gives null, even when ignoreExpiry is true.
		ThemisCNResponse themisResponse = response != null ? ThemisCNResponse.parseJson(response.themisAPResponse) : null;
		// The strict comparison makes an entry expired at exactly expiryTime. This matches the <=
		// used when deleting rows.
		if (ignoreExpiry || (response != null && response.expiryTime > System.currentTimeMillis())) {
			// valid response, might be received from server or from db
			return themisResponse;
		}
		return null;
	}
	
	/**
	 * Deletes expired rows from the DB.
	 * @param db - The SQLite database
	 */
	public synchronized void performCacheMaintenance(SQLiteDatabase db) {
		// Clear local cache as well since all we want here is delete rows from DB
		// that have expired.
		mLocalCache.clear();
		// The memory entries cleared above reload from the DB on the next getResponse. Only rows
		// that were never stored are lost.
		long currentTimeMillis = System.currentTimeMillis();
		try {
	        // Delete rows where expiry_time <= current_timestamp
	        int rowsAffected = db.delete(
	        		CELLULAR_NETWORKS_TABLE,
	        		String.format("%s <=?", COLUMN_EXPIRY_TIME),
	        		new String[]{ Long.toString(currentTimeMillis) });
        	Log.i(TAG, "Deleted expired rows, count = ", rowsAffected);
		}
		catch (Exception e) {
    		Log.e(TAG, "Could not delete expired data from cellular networks cache");
		}
	}
}
