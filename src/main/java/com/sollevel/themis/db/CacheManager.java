/*
 * Caches Themis access-point responses in a SQLite database, keyed by SSID plus lower-cased BSSID,
 * with an in-memory map in front of it. The same database also holds a probe table whose rows
 * expire one day after insertion, and a cellular table whose handling is passed to CNCacheManager.
 * Reads check the map first, then load matching database rows into it. Writes go to both the table
 * and the map, and each row's expiry is the write time plus a TTL picked by network category. The
 * constructor registers a receiver, schedules a daily alarm and subscribes to cellular find
 * events; uninitialize undoes all three.
 */
package com.sollevel.themis.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.networksvc.OMNetwork;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Opens "themis_db" at version 2; SQLiteOpenHelper opens it lazily, so onCreate runs on the first
 * get*Database call, not in the constructor.
 */
public class CacheManager extends SQLiteOpenHelper
{
	/**
	 * The same action string is set on the alarm intent and on the local receiver's filter.
	 */
	private static final String CACHE_MAINTENANC_ACTION = "cache_maintenance_action";
	private Context mContext;
	private ThemisHandler mThemisHandler;
	private CacheMaintenanceReceiver mCacheMaintenanceReceiver;

	/* Constants */
	private final int A_SEC = 1000;
	private final int A_MIN = 60 * A_SEC;
	private final int AN_HOUR = 60 * A_MIN;
	private final int A_DAY = 24 * AN_HOUR;
	/**
	 * The 30L keeps the product in long arithmetic, because 30 × 86,400,000 = 2,592,000,000
	 * exceeds the int maximum of 2,147,483,647; A_DAY alone still fits in an int.
	 */
	private final long THIRTY_DAY = 30L * A_DAY;
	/**
	 * 4 hours = 14,400,000 ms. It is the default TTL in add and the only TTL that
	 * upgradeSuccessfullyConnectedNetwork matches.
	 */
	private final int IPASS_NETWORK_TTL = 4 * AN_HOUR;
	private final int FALSE_POSITIVE_NETWORK_TTL = AN_HOUR;
	/**
	 * 8 hours = 28,800,000 ms.
	 */
	private final long CONNECTED_IPASS_NETWORK_TTL = 2 * IPASS_NETWORK_TTL;
	/**
	 * 15 minutes = 900,000 ms.
	 */
	private final long USER_PROBED_NETWORK_TTL = 15 * A_MIN;
	private final long CACHE_CLEAR_DURATION = 2 * AN_HOUR; // 2 hrs

	/**
	 * Starts at construction time, so the map cannot be cleared for age until 2 hours after the
	 * manager is created.
	 */
	private long mLastClearedTime = System.currentTimeMillis();
	/**
	 * Same value as A_DAY but a long; used as the alarm interval and the probe-row lifetime.
	 */
	private static final long ONE_DAY_IN_MILISECONDS = 86400000L;

	private static final String TAG = "OM.Themis.Db.CacheManager";
	private static final int DATABASE_VERSION = 2;
	private static final int DATABASE_VERSION_PRE_160 = 1;
	private static final String DATABASE_NAME = "themis_db";

	/*
	 * Table of networks with their cached Themis responses
	 */
	private static final String TABLE_NAME = "networks_cache";
	private static final String PROBE_TABLE_NAME = "probe_cache";
	private static final String CELLULAR_NETWORKS_TABLE = "cellular_networks_cache";

	private static final String COLUMN_ID = "id"; // SSID + BSSID
	private static final String COLUMN_MAC = "mac";
	private static final String COLUMN_SSID = "ssid";
	private static final String COLUMN_AP_RESPONSE = "ap_response";
	private static final String COLUMN_EXPIRY_TIME = "expiry_time";
	/**
	 * Holds an EnumEvaluationResult name as a string; deleteExpiredUnknownRows matches on the text
	 * "ipass_unknown".
	 */
	private static final String COLUMN_EVAL_RESULT = "eval_res"; // Evaluation result
	/**
	 * Records the TTL a row was last written with; the update methods filter on it so they only
	 * touch rows in a given state.
	 */
	private static final String COLUMN_TTL = "ttl";

	/**
	 * Probe keys use the same ssid-bssid id format as COLUMN_ID.
	 */
	private static final String PROBE_COLUMN_KEY = "key";

	// Database creation sql statement
	private static final String CREATE_PROBE_TABLE = "CREATE TABLE IF NOT EXISTS " + PROBE_TABLE_NAME + "("
			+ PROBE_COLUMN_KEY + " TEXT PRIMARY KEY," + COLUMN_EXPIRY_TIME + " INTEGER NOT NULL" + ")";

	/**
	 * Kept so the same PendingIntent can cancel the alarm later.
	 */
	private PendingIntent mPending;
	private AlarmManager mAlarmManager;

	/**
	 * Maps id to the raw JSON and expiry. Entries may be stale, since expiry is checked on read,
	 * and the map is bounded only by performMaintenance.
	 */
	private LinkedHashMap<String, CachedThemisResponse> mThemisResponseCache = new LinkedHashMap<String, CachedThemisResponse>();

	private final CNCacheManager mCNCacheMgr;
	private OnFindCNResponseReceiver mOnFindCNResponseReceiver;

	/**
	 * Only a 200 response code is cached, and addResponse still drops each item unless the Kronos
	 * state is 'use'.
	 */
	private class OnFindCNResponseReceiver extends OMEventReceiver<OMThemisFindCNResponseEvent>
	{
		@Override
		public void onEvent(OMThemisFindCNResponseEvent data)
		{
			if (data.getResponseCode() == 200)
			{
				for (ThemisCNResponse themisCNResponse : data.getCNResponseList())
				{
					addResponse(themisCNResponse);
				}
			}
		}
	}

	/**
	 * mCNCacheMgr is assigned before the event subscription, so an event delivered right away
	 * finds it set. It is also set before any database open, and onCreate relies on it.
	 */
	public CacheManager(Context context, ThemisHandler themisHandler)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		mThemisHandler = themisHandler;

		mCacheMaintenanceReceiver = new CacheMaintenanceReceiver(themisHandler);
		registerCacheMaintenanceReceiver(context);

		setupAlarm(context);
		mCNCacheMgr = new CNCacheManager();

		mOnFindCNResponseReceiver = new OnFindCNResponseReceiver();
		EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, mOnFindCNResponseReceiver);
	}

	/**
	 * Maintenance runs before the put, so a clear never drops the entry being added, only the
	 * older ones.
	 */
	private void addResponseToLocalCache(String id, String themisAPResponse, long expiryTime)
	{
		performMaintenance();
		CachedThemisResponse tr = new CachedThemisResponse(expiryTime, themisAPResponse);
		mThemisResponseCache.put(id, tr);
	}

	/**
	 * Returns the cached Themis response for the given network, loading its rows from the database into the
	 * local cache first if it is not cached locally
	 * 
	 * @param network
	 * @param getEvenInvalidResponse - get last known response, if expired
	 * @return the cached response, or null if none is available
	 */
	private synchronized ThemisAPResponse getResponse(WiFiNetwork network, boolean getEvenInvalidResponse)
	{
		// A hit in the map returns at once. On a miss, every row whose ssid and mac columns match
		// is loaded into the map, and the map is then checked again.
		ThemisAPResponse res = getThemisResponseFromLocalCache(network, getEvenInvalidResponse);
		if (res != null)
			return res;

		Cursor cursor = null;

		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String cond = String.format("%s = ? and %s = ?", COLUMN_SSID, COLUMN_MAC);

			cursor = db.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_AP_RESPONSE, COLUMN_EXPIRY_TIME }, cond,
					new String[] { network.getSSID(), network.mStrippedBssid }, null, null, null);

			while (cursor.moveToNext())
			{
				addResponseToLocalCache(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
			}
		} catch (Exception e)
		{
			// A query failure is only logged; the second map lookup then returns null unless
			// something was loaded.
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
		}

		res = getThemisResponseFromLocalCache(network, getEvenInvalidResponse);
		return res;
	}

	/**
	 * Builds the id, parses the stored JSON and sets mSSID to the network's SSID. Unparseable JSON
	 * yields null even when expired responses are allowed.
	 */
	private ThemisAPResponse getThemisResponseFromLocalCache(WiFiNetwork network, boolean getEvenInvalidResponse)
	{
		String id = createId(network.getSSID(), network.mStrippedBssid);
		CachedThemisResponse tr = mThemisResponseCache.get(id);

		ThemisAPResponse res = null;
		long currentTime = System.currentTimeMillis();

		if (tr != null)
		{
			res = ThemisAPResponse.parseJson(tr.themisAPResponse);
			if (res == null)
				return null;
			res.mSSID = network.getSSID();
		}

		// Expiry is inclusive: with expiryTime = 5000 and the time now 5000, the result is null
		// unless getEvenInvalidResponse is true.
		if (!getEvenInvalidResponse && (tr == null || tr.expiryTime <= currentTime))
			res = null;

		return res;
	}

	/**
	 * Strictly greater: exactly 7,200,000 ms after the last clear does not count yet.
	 */
	private boolean isClearDurationElapsed()
	{
		return System.currentTimeMillis() - mLastClearedTime > CACHE_CLEAR_DURATION;
	}

	/**
	 * Clears the whole map once it holds more than 200 entries or the 2-hour window has passed.
	 * For example, a 201-entry map is emptied on the next insert, and later reads reload rows from
	 * the database.
	 */
	private void performMaintenance()
	{
		if (mThemisResponseCache.values().size() > 200 || isClearDurationElapsed())
		{
			mLastClearedTime = System.currentTimeMillis();
			mThemisResponseCache.clear();
		}
	}

	private void registerCacheMaintenanceReceiver(Context context)
	{
		IntentFilter intentFilter = new IntentFilter(CACHE_MAINTENANC_ACTION);
		LocalBroadcastManager.getInstance(context).registerReceiver(mCacheMaintenanceReceiver, intentFilter);
	}

	private void setupAlarm(Context context)
	{
		// Explicit-component broadcast with request code 3 and no flags.
		Intent intent = new Intent(context, CacheMaintenanceReceiver.class);
		intent.setAction(CACHE_MAINTENANC_ACTION);
		mPending = PendingIntent.getBroadcast(context, 3, intent, 0);

		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels any alarm held by an equal PendingIntent first. The RTC alarm then fires 5
		// minutes from now and every 24 hours after that, without waking the device.
		mAlarmManager.cancel(mPending);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.MILLISECOND, 5 * A_MIN);
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), ONE_DAY_IN_MILISECONDS, mPending);
	}

	private void unregisterCacheMaintenanceReceiver(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mCacheMaintenanceReceiver);
		if (mAlarmManager != null)
			mAlarmManager.cancel(mPending);
	}

	/**
	 * For each BSSID, sets expiry to now + ttl only on rows whose stored TTL differs, so rows
	 * already at that TTL keep their expiry. It returns the total rows changed and 0 for a null
	 * list. For example, with ttl 3,600,000 a row at 14,400,000 is updated, while a row already at
	 * 3,600,000 is not.
	 */
	private synchronized int updateTtl(String ssid, List<String> bssidList, long ttl)
	{
		long currentTime = System.currentTimeMillis();
		int count = 0;
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String cond = String.format("%s =? and %s != ?", COLUMN_ID, COLUMN_TTL);

			if (bssidList == null)
				return count;

			for (String bssid : bssidList)
			{
				// The BSSID is stripped here, and createId lowercases it.
				String id = createId(ssid, StringUtil.stripBssid(bssid));
				ContentValues values = new ContentValues();

				values.put(COLUMN_EXPIRY_TIME, currentTime + ttl);
				values.put(COLUMN_TTL, ttl);

				// count accumulates over every iteration, so the return value covers all the
				// BSSIDs.
				int updated = db.update(TABLE_NAME, values, cond, new String[] { id, String.valueOf(ttl) });
				count += updated;

				Log
						.d(TAG, "Updated " + updated + " TTL rows for " + id);
				// The stale map entry is dropped so the next read reloads the new expiry from the
				// table.
				if (updated > 0)
					mThemisResponseCache.remove(id);
			}
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		return count;
	}

	/**
	 * Add a SSID and list of associated BSSIDs to the table The BSSIDs are present in ThemisResponse. Each BSSID is
	 * concatenated to SSID as a unique key and then it is added as a column.
	 * 
	 * @param network
	 * @param apResponse
	 */
	synchronized public void add(WiFiNetwork network, ThemisAPResponse apResponse)
	{
		Log.d(TAG, "Adding data for network ", network.mSsid);
		try
		{
			// The TTL is 1 hour for false-positive networks and 4 hours otherwise. The evaluation
			// result prefers ipass_unknown (empty networks response) over false_positive, with
			// yes_ipass as the default. One row is written per BSSID in apResponse, all sharing
			// one expiry and one JSON string; the SSID comes from apResponse, not network.
			SQLiteDatabase db = this.getWritableDatabase();

			// Get the TTL
			long ttl = IPASS_NETWORK_TTL;

			if (network.isThemisFalsePositiveNetwork())
				ttl = FALSE_POSITIVE_NETWORK_TTL;

			EnumEvaluationResult eval = EnumEvaluationResult.yes_ipass;
			if (network.hasEmptyThemisNetworksResponse())
				eval = EnumEvaluationResult.ipass_unknown;
			else if (network.isThemisFalsePositiveNetwork())
				eval = EnumEvaluationResult.false_positive;

			long expiryTime = System.currentTimeMillis() + ttl;
			String ssid = apResponse.mSSID;
			String responseJsonString = apResponse.getJsonString();
			for (String bssid : apResponse.mBSSIDList)
			{
				String id = createId(ssid, bssid);

				// The id is the primary key, so without this delete a repeat insert would hit the
				// constraint and return -1. delete also drops the map entry.
				delete(ssid, bssid); // Make sure there are no multiple same SSID values for BSSID
				ContentValues values = new ContentValues();
				values.put(COLUMN_ID, id);
				values.put(COLUMN_MAC, bssid.toLowerCase());
				values.put(COLUMN_SSID, ssid);
				values.put(COLUMN_AP_RESPONSE, responseJsonString);
				values.put(COLUMN_EXPIRY_TIME, expiryTime);
				values.put(COLUMN_EVAL_RESULT, eval.toString());
				values.put(COLUMN_TTL, ttl);

				// Insert the row
				long row = db.insert(TABLE_NAME, null, values);
				// The map is updated whether or not the insert succeeded.
				addResponseToLocalCache(id, responseJsonString, expiryTime);

				if (row == -1L)
					Log.i(TAG, String.format("Failed to add %s-%s data to networks cache", ssid, bssid));
				else
					Log.d(TAG, String.format("Added %s-%s data to networks cache", ssid, bssid));
			}
		} catch (Exception e)
		{
			Log
					.e(TAG, "Could not add ssid-bssid data to networks cache ", network.getSSID(), network.getBSSID());
		}
	}

	/**
	 * Writes one probe row per BSSID, expiring one day from now, replacing any row with the same
	 * key. The database is closed at the end, so the next get*Database call reopens it.
	 */
	synchronized public void addProbeResponse(ThemisAPResponse response)
	{
		SQLiteDatabase db = null;
		try
		{
			long expiryTime = System.currentTimeMillis() + ONE_DAY_IN_MILISECONDS;
			db = this.getWritableDatabase();

			for (String bssid : response.mBSSIDList)
			{
				String id = createId(response.mSSID, bssid);

				ContentValues values = new ContentValues();
				values.put(PROBE_COLUMN_KEY, id);
				values.put(COLUMN_EXPIRY_TIME, expiryTime);

				// Replace any existing row for this key
				long numDeleted = db.delete(PROBE_TABLE_NAME, String.format("%s =?", PROBE_COLUMN_KEY),
						new String[] { id });
				Log.v(TAG, "Deleted " + numDeleted + " from " + PROBE_TABLE_NAME);

				long row = db.insert(PROBE_TABLE_NAME, null, values);
				if (row == -1L)
				{
					Log
							.e(TAG, "Could not insert row for ", response.toString());
				}
			}
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (db != null)
				db.close();
		}
	}

	/**
	 * Adds a cellular network response to the cellular cache, only while the Kronos state is 'use'
	 * 
	 * @param cnResponse
	 */
	synchronized public void addResponse(ThemisCNResponse cnResponse)
	{
		try
		{
			// Responses are only cached while the Kronos state is 'use'; failures are logged at
			// info level.
			if (mThemisHandler.getKronosState() != EnumKronosState.use)
				return;

			mCNCacheMgr.add(getWritableDatabase(), cnResponse);
		} catch (Exception e)
		{
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * Creates and returns a id using ssid and bssid to be used as primary key
	 * 
	 * @param ssid
	 * @param bssid
	 * @return id
	 */
	public String createId(String ssid, String bssid)
	{
		// Only the BSSID is lowercased, e.g. ("Cafe", "AB12") gives "Cafe-ab12".
		return String.format("%s-%s", ssid, bssid.toLowerCase());
	}

	/**
	 * Delete the record for the network's ssid-bssid combo
	 * 
	 * @param network
	 */
	synchronized public void delete(WiFiNetwork network)
	{
		// The stripped BSSID is lowercased here, then createId lowercases it again.
		delete(network.mSsid, network.mStrippedBssid.toLowerCase());
	}


	/**
	 * Removes the table row and the map entry by id; the map entry is removed even if the database
	 * delete threw.
	 */
	synchronized public void delete(String ssid, String bssid)
	{
		String id = createId(ssid, bssid);

		try
		{
			// Getting writable database
			SQLiteDatabase db = this.getWritableDatabase();

			// Delete row from table
			db.delete(TABLE_NAME, String.format("%s =?", COLUMN_ID), new String[] { id });
		} catch (Exception e)
		{
			Log
					.e(TAG, "Could not delete ssid-bssid combo data from networks cache ", ssid, bssid);
		}
		mThemisResponseCache.remove(id);
	}

	/**
	 * The "1" where clause deletes every row and still returns the count. The cellular table is
	 * untouched, and the map is cleared only if both deletes succeed.
	 */
	synchronized public void deleteAll()
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			int numDeleted = db.delete(TABLE_NAME, "1", null);
			Log.i(TAG, "Deleted ", TABLE_NAME, " all rows, count = ", numDeleted);
			numDeleted = db.delete(PROBE_TABLE_NAME, "1", null);
			Log.i(TAG, "Deleted ", PROBE_TABLE_NAME, " all rows, count = ", numDeleted);
			mThemisResponseCache.clear();
		} catch (Exception e)
		{
			Log.e(TAG, "Exception = ", e);
		}
	}

	/**
	 * Removes probe rows whose expiry is at or before now, then closes the database.
	 */
	synchronized public void deleteExpiredProbeRows()
	{
		SQLiteDatabase db = null;
		try
		{
			// Get the writable database
			db = this.getWritableDatabase();
			db.delete(PROBE_TABLE_NAME, String.format("%s <=?", COLUMN_EXPIRY_TIME), new String[] { Long
					.toString(System.currentTimeMillis()) });
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (db != null)
				db.close();
		}
		return;
	}

	/**
	 * The expired rows with evaluation result 'ipass_unknown' need be deleted
	 */
	synchronized public int deleteExpiredUnknownRows()
	{
		mThemisResponseCache.clear();
		long currentTime = System.currentTimeMillis();
		int result = 0;
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();

			result = db.delete(TABLE_NAME, String.format("%s <=? and %s =?", COLUMN_EXPIRY_TIME, COLUMN_EVAL_RESULT),
					new String[] { Long.toString(currentTime), EnumEvaluationResult.ipass_unknown.toString() });
			Log.i(TAG, "Deleted expired 'ipass_unknown' rows, count = ", result);
		} catch (Exception e)
		{
			Log.e(TAG, "Could not delete expired data from networks cache");
		}

		return result;
	}

	/**
	 * Deletes records older that 30 days
	 */
	synchronized public void deleteRecordsOlderThan30Days()
	{
		mThemisResponseCache.clear();
		SQLiteDatabase db = null;
		int totalRowsDeleted = 0;
		try
		{
			db = this.getWritableDatabase();

			long cuttOffTime = System.currentTimeMillis() - THIRTY_DAY;
			totalRowsDeleted = db.delete(TABLE_NAME, String.format("%s <?", COLUMN_EXPIRY_TIME), new String[] { Long
					.toString(cuttOffTime) });
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (db != null)
			{
				Log.i(TAG, "Total rows deleted", totalRowsDeleted);
				db.close();
			}
		}
	}

	/**
	 * Not synchronized itself: the unknown-row purge takes this object's lock, but the cellular
	 * maintenance call runs outside it.
	 */
	public void doCacheMaintenance()
	{
		deleteExpiredUnknownRows();
		mCNCacheMgr.performCacheMaintenance(getWritableDatabase());
	}

	/**
	 * Downgrade network entries with BSSIDs associated with the given ssid.
	 * @param ssid
	 * @returns number of network entries updated
	 */
	public int downgradeFailedNetwork(String ssid)
	{
		NetworkService netSvc = NetworkService.getInstance(mContext);

		List<String> bssidList = netSvc.getAssociatedBSSIDs(ssid);
		return updateTtl(ssid, bssidList, FALSE_POSITIVE_NETWORK_TTL);
	}

	/**
	 * Returns the probe table's keys, which are ssid-bssid ids rather than bare SSIDs. Exceptions
	 * from opening the database are outside the try and propagate.
	 */
	public synchronized  List<String> getCachedSsids()
	{
		List<String> cachedSsids = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("select distinct key from " + PROBE_TABLE_NAME, null);
			while (cursor.moveToNext())
			{
				cachedSsids.add(cursor.getString(0));
			}

		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			db.close();
		}
		return cachedSsids;
	}

	/**
	 * Get the cached response for a given networks
	 * 
	 * @param network
	 * @param getEvenInvalidResponse - get last known response, if expired
	 * @return
	 */
	synchronized public ThemisAPResponse getResponse(OMNetwork network, boolean getEvenInvalidResponse)
	{
		// Every Wi-Fi network must have a cached response, or the result is null; an empty list
		// also gives null. The first response is the base, a -181 latitude or longitude is filled
		// from a later response, and each BSSID is appended. For example, if A has latitude -181
		// and B has 37.0, the result has 37.0.
		if (network == null)
			return null;
		
		ThemisAPResponse resp = null;

		for (WiFiNetwork wifiNw : network.getWifiNetworks())
		{
			ThemisAPResponse singleResp = getResponse(wifiNw, getEvenInvalidResponse);
			if (singleResp == null)
			{
				resp = null;
				break;
			}
			
			if (resp == null)
			{
				resp = singleResp;
			}
			// -181 marks an unset coordinate
			if (resp.getLatitude() == -181.0)
				resp.setLatitude(singleResp.getLatitude());
			if (resp.getLongitude() == -181.0)
				resp.setLongitude(singleResp.getLongitude());
			resp.mBSSIDList.add(wifiNw.mStrippedBssid.toLowerCase());
		}

		if (resp != null)
		{
			Log.i(TAG, String.format("Cached response for %s => %s", resp.toString(), resp.getJsonString()));
		}

		return resp;
	}
	
	/**
	 * Tries the cellular in-memory cache, then the database, passing false both times; failures
	 * are logged and give null.
	 */
	synchronized public  ThemisCNResponse getResponse(CellularNetworkInfo cnInfo)
	{
		if (cnInfo == null)
			return null;
		
		ThemisCNResponse cnResponse = null;
		try
		{
			cnResponse = mCNCacheMgr.getResponseFromLocalCache(cnInfo, false);
			if (cnResponse != null)
				return cnResponse;
			
			cnResponse = mCNCacheMgr.getResponse(getReadableDatabase(), cnInfo, false);
		} catch (Exception e)
		{
			Log.i(TAG, e.getMessage());
		}
		
		return cnResponse;
	}

	/**
	 * Check if a cached response with networks is present for the given SSID
	 * 
	 * @param ssid
	 * @return true if a cached response for the SSID has a non-empty networks response
	 */
	synchronized public boolean isSsidPresentInCache(String ssid)
	{
		// Ignores expiry and checks every row for the SSID across all BSSIDs. It returns true as
		// soon as one parsed response has a non-empty networks list.
		if (StringUtil.isNullOrEmpty(ssid))
			return false;

		boolean result = false;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;
		String whereClause = null;
		try
		{
			// Query the table
			whereClause = String.format("%s =?", COLUMN_SSID);
			cursor = db.query(TABLE_NAME, new String[] { COLUMN_AP_RESPONSE }, whereClause, new String[] { ssid },
					null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String jsonStr = cursor.getString(0);
					ThemisAPResponse response = ThemisAPResponse.parseJson(jsonStr);

					if (response != null)
					{
						ArrayList<ThemisNetworksResponse> nwResponses = response.getThemisNetworksResponse();

						if (nwResponses != null && nwResponses.size() > 0)
						{
							result = true;
							break;
						}
					}
				}
			}
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Every statement uses IF NOT EXISTS, so onUpgrade can rerun this against an existing
		// database.
		String CREATE_NETWORKS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
				+ COLUMN_ID + " TEXT PRIMARY KEY," + COLUMN_MAC + " TEXT NOT NULL," + COLUMN_SSID
				+ " TEXT NOT NULL," + COLUMN_AP_RESPONSE + " TEXT NOT NULL," + COLUMN_EXPIRY_TIME + " INTEGER NOT NULL,"
				+ COLUMN_EVAL_RESULT + " TEXT NOT NULL," + COLUMN_TTL + " INTEGER NOT NULL" + ")";

		db.execSQL(CREATE_NETWORKS_TABLE);
		db.execSQL(CREATE_PROBE_TABLE);
		mCNCacheMgr.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log
				.i(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));
		// Only adds missing tables; existing tables keep their schema and rows.
		this.onCreate(db);
	}

	/**
	 * Unregisters the local receiver, cancels the alarm and unsubscribes the event receiver; the
	 * database helper is not closed here.
	 */
	public void uninitialize(Context context)
	{
		unregisterCacheMaintenanceReceiver(context);
		EventCenter.getInstance().unsubscribe(mOnFindCNResponseReceiver);
	}

	/**
	 * Sets the SSID's associated BSSIDs to the 15-minute TTL, skipping rows already at 900,000.
	 */
	public int upgradeSuccessfulTtl(String ssid)
	{
		NetworkService netSvc = NetworkService.getInstance(mContext);

		List<String> bssidList = netSvc.getAssociatedBSSIDs(ssid);
		return updateTtl(ssid, bssidList, USER_PROBED_NETWORK_TTL);
	}

	/**
	 * Only a row whose TTL is exactly 4 hours moves to 8 hours, with expiry set to now +
	 * 28,800,000. Rows at 1 hour or 15 minutes are left unchanged, and a repeat call matches
	 * nothing.
	 */
	public synchronized int upgradeSuccessfullyConnectedNetwork(WiFiNetwork network)
	{
		long currentTime = System.currentTimeMillis();
		int count = 0;
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String condition = String.format("%s =? and %s =?", COLUMN_ID, COLUMN_TTL);

			String id = createId(network.mSsid, network.mStrippedBssid);
			ContentValues values = new ContentValues();

			values.put(COLUMN_EXPIRY_TIME, currentTime + CONNECTED_IPASS_NETWORK_TTL);
			values.put(COLUMN_TTL, CONNECTED_IPASS_NETWORK_TTL);

			// The int constant widens to long, so the argument is "14400000".
			count = db.update(TABLE_NAME, values, condition, new String[] { id, Long.toString(IPASS_NETWORK_TTL) });
			Log.i(TAG, "Updated rows, count = ", count);
			if (count > 0)
				mThemisResponseCache.remove(id);
		} catch (Exception e)
		{
			Log.e(TAG, "Could not update data in networks cache");
		}
		return count;
	}

	/**
	 * Stored by name in COLUMN_EVAL_RESULT.
	 */
	private static enum EnumEvaluationResult
	{
		yes_ipass,
		ipass_unknown,
		false_positive;
	}
}
