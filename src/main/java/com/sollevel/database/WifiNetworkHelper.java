/*
 * Stores Wi-Fi network records parsed from directory XML files in a local SQLite database and
 * answers lookups by SSID, security mode, EAP, Passpoint and broadcast state. A single shared
 * instance owns an SQLiteOpenHelper for wifi_database.db, which holds three tables: wifi_network
 * for exact-SSID records, wifi_network_wildcard for records matched by regular expression, and
 * directory_data for per-directory metadata. Loading runs prepareDirectoryDB to rewrite
 * directory_data, then a loadWifiRecords variant that feeds each directory file to an
 * IpassDirectoryParser built with the shared helper; insert sends each row to one of the two
 * network tables. A schema version change makes onUpgrade drop every table and set a static flag,
 * which checkDbUpgrade reads to reload everything inside one transaction. Reads such as select
 * build IpassNwRecord objects from cursors whose column positions follow wifiNetworkColumns.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.auth.fhis.data.FHIS2DBHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.PasspointEntry;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.DirectoryXml;
import com.sollevel.data.IpassDirectoryParser;
import com.sollevel.data.IpassDirectoryRecord;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.UserPref;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.data.eap.PasspointSerializer;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility class to support create, load, fetch and delete operations on WifiNetwork records. The records are loaded
 * from directory files.
 */
public class WifiNetworkHelper
{
	private static final String TAG = "OM.WifiNetworkHelper";
	
	/**
	 * Older database file names. The constructor renames one of them to WIFI_DB and then deletes
	 * both, and handleDeactivation deletes one of them again.
	 */
	private static final String WIFI_A = "wifi_a.db";
	private static final String WIFI_B = "wifi_b.db";
	private static final String WIFI_DB = "wifi_database.db";
	/**
	 * Raising this value makes OpenHelper.onUpgrade run the next time the file is opened. That
	 * drops all three tables, so every stored record is lost until checkDbUpgrade or loadRecords
	 * reloads them.
	 */
	private static final int DATABASE_VERSION = 10;
	
	/** Table to store the wildcard network records **/
	private static final String TBL_WIFI_NETWORK_WILDCARD = "wifi_network_wildcard";
	/** Table to store directory id, directory xml file name, directory xml format version, version delimiter and geo-region **/
	private static final String TBL_DIRECTORY_DATA = "directory_data";
	
	/**
	 * The shared instance, created lazily by getInstance. loadWifiRecords passes it to the
	 * directory parser.
	 */
	private static WifiNetworkHelper mInstance;
	
	/**
	 * Static so that onUpgrade, running inside the static OpenHelper, can signal checkDbUpgrade.
	 * It moves from UPGRADE_REQD to UPGRADE_IN_PROGRESS to UPGRADE_COMPLETE; it stays
	 * UPGRADE_IN_PROGRESS if the reload throws.
	 */
	private static DbUpgrade mUpgradeStatus = DbUpgrade.NO_UPGRADE;
	
	private OpenHelper mOpenHelper;
	/**
	 * Compiled insert statements, created on first use and then reused for each row. Only the
	 * bound values change between executions.
	 */
	private SQLiteStatement mInsert;
	private SQLiteStatement mInsertWildCard;
    private SQLiteStatement mInsertDirInfo;
    
	/**
	 * Cache of compiled wildcard regexes, filled on the first wildcard lookup. delete() empties it
	 * so that the next lookup reads the patterns from the table again.
	 */
	private List<WildCardPattern> mWildCardPattens = null;

	/**
	 * Static, and replaced by every constructor call and by loadWifiRecords(Context). All database
	 * and Config lookups use whichever context was stored last.
	 */
	private static Context mContext;
	
	// -1 means the FHIS2 priority has not been fetched yet
	private int mFHIS2Priority = -1;
	
	/**
	 * The order of this array fixes the cursor indexes read in prepareNetworkRecordList,
	 * prepareEAPNetworkRecordList and preparePasspointNetworkRecordList: ssid is 0, security_mode
	 * 4, priority 6, broadcast 20, servernameList 21 and rcoilist 27. Inserting or moving a name
	 * here shifts every index after it.
	 */
	private String wifiNetworkColumns[] = new String[] {
			"ssid",
			"prefix",
			"suffix",
			"auth_method",
			"security_mode",
			"security_key",
			"priority",
			"dir_id",
			"protocol",
			"inner_identity",
			"outer_identity",
			"ca_certificate",
			"validate_server_cert",
			"use_gateway_returned_url",
			"post_connect_url",
			"inpr",
			"supportedprefixlist",
			"supportedsuffixlist",
			"commonrateselector",
			"iseelenabled",
			"broadcast", 
			"servernameList",
			"trustedcalist",
			"outer_tunnel_credtype",
			"account",
			"fqdn",
			"nairealmlist",
			"rcoilist"
	};
	
	/**
	 * Pairs a wifi_network_wildcard row id with its compiled regex, so one SSID can be tested
	 * against every wildcard row without another query.
	 */
	private class WildCardPattern {
		
		int mId;
		String mRegExPattern;
		Pattern mPattern;
		
		WildCardPattern(int id,String pattern )
		{
			mId = id;
			mRegExPattern = pattern;
			mPattern = null;
			// Compiles the pattern right away. If the regex is invalid, mPattern stays null and
			// matches() always returns false for this row.
			init();
		}
		
		private void init(){
			try {
				mPattern = Pattern.compile(mRegExPattern);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		public int getID(){
			return mId;
		}
		
		/**
		 * Uses Matcher.matches, so the regex must cover the whole SSID. The pattern "Hot.*"
		 * matches "HotSpot", but "Spot" would not match "HotSpot". Any exception during matching
		 * is logged and counted as no match.
		 */
		public boolean matches (String ssidName){
			boolean matches = true;
			try {
				if (mPattern ==null)
					return false;
				else
					matches = mPattern.matcher(ssidName).matches();
				if (matches)
					Log.i(TAG,
						String.format("found wildcard match for regEx  %s : %s", mRegExPattern, ssidName));
			} catch (Exception e) {
				matches = false;
				Log.e(TAG, e.getMessage());
			}
			return matches;
		}
	}
	
	/**
	 * Creates and rebuilds the schema of wifi_database.db. Opening the database through any
	 * OpenHelper instance can call onCreate or onUpgrade.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context, String db_name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
			super(context, db_name, cursorFactory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "onCreate");
			
			// column definitions shared by the wifi_network and wifi_network_wildcard tables
			String strWifiNetworkColumns = "(id integer primary key autoincrement,  priority integer,  ssid text,  prefix text,  suffix text,  auth_method text,  security_mode text,  security_key text,  dir_id text,  protocol text,  outer_identity text,  inner_identity text,  ca_certificate text,  validate_server_cert text,  use_gateway_returned_url,  post_connect_url,  inpr text, supportedprefixlist text, supportedsuffixlist text, commonrateselector text, iseelenabled text, broadcast\ttext, servernamelist text, trustedcalist  text, outer_tunnel_credtype text, account text, fqdn, nairealmlist text, rcoilist text";
			
			try {
				Log.i(TAG, strWifiNetworkColumns);
				String strPrepareWifiNetworkDbStmt = new StringBuilder()
					.append("create table wifi_network ")
					.append(strWifiNetworkColumns)
					.append(")")
					.toString();
				db.execSQL(strPrepareWifiNetworkDbStmt);
			} catch (SQLiteException sqle) {
				Log.e(TAG, sqle.getMessage());
			}

			try {
				// The wildcard table reuses the wifi_network column list and adds a
				// wildcardpattern column after it, which closes the parenthesis left open by
				// strWifiNetworkColumns.
				String strWifiNwWildCardStmt=new StringBuilder()
						.append("create table wifi_network_wildcard")
						.append(strWifiNetworkColumns)
						.append(" , wildcardpattern text )")
						.toString();
				db.execSQL(strWifiNwWildCardStmt);
			} catch (SQLiteException sqle) {
				Log.e(TAG, sqle.getMessage());
			}
			try {
				String strDirectoryDataStmt = "create table directory_data(id integer primary key autoincrement,  dir_id text,  filename text,  version text,  version_delimiter text,  geo_region text) ";
				db.execSQL(strDirectoryDataStmt);
			} catch (SQLiteException sqle) {
				Log.e(TAG, sqle.getMessage());
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
			
            try {
                db.execSQL("drop table wifi_network");
            } catch (SQLiteException sqle) {
                Log.e(TAG, sqle.getMessage());
            }
            try {
            	db.execSQL("drop table wifi_network_wildcard");
			} catch (SQLiteException sqle) {
                Log.e(TAG, sqle.getMessage());
			}
            try {
                db.execSQL("drop table directory_data");
            } catch (SQLiteException sqle) {
                Log.e(TAG, sqle.getMessage());
            }
            
            // Recreates all three tables with the current schema on the same database handle,
            // before the upgrade finishes.
            onCreate(db);
            
			mUpgradeStatus = DbUpgrade.UPGRADE_REQD;
		}
	}
	
	/**
	 * Moves any leftover wifi_a/wifi_b file to the current database name before the helper opens
	 * WIFI_DB, so the renamed file is the one that gets opened.
	 */
	private WifiNetworkHelper(Context context) {
		mContext = context;

		// Cleanup any old databases that we may have left around
		String dbName = UserPref.getInstance(mContext).isUsingWifiA() ?
				WIFI_A : WIFI_B;
		cleanupOldDatabases(context, dbName);
		
		mOpenHelper = new OpenHelper(context, WIFI_DB, null, DATABASE_VERSION);
		mWildCardPattens = new ArrayList<WildCardPattern>();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one helper. Later calls ignore their
	 * context argument.
	 */
	public synchronized static WifiNetworkHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WifiNetworkHelper(context);
		}
		return mInstance;
	}
	
	/**
	 * Opens the database through a short-lived OpenHelper, so that any pending onCreate or
	 * onUpgrade runs now. If onUpgrade ran, the private overload then reloads the data. The
	 * temporary helper is closed in finally even when the query throws.
	 */
	public synchronized void checkDbUpgrade() {
        OpenHelper openHelper = null;
        try {
            openHelper = new OpenHelper(mContext, WIFI_DB, null, DATABASE_VERSION);

			SQLiteDatabase db = openHelper.getReadableDatabase();
            String columns[] = new String[] { "count(*)" };
            // A count query on wifi_network touches the table after opening. An SQLiteException
            // here skips the upgrade check.
            Cursor cursor = db.query("wifi_network", columns, null, null, null, null, null);
			cursor.close();

            // checks for db upgrade needed
            checkDbUpgrade(openHelper);
        } catch(SQLiteException sqle) {
            Log.e(TAG, sqle.getMessage());
        } finally {
            if (openHelper != null) {
                openHelper.close();
            }
        }
    }
	
	/**
	 * beginTransaction, setTransactionSuccessful and endTransaction all act on the writable
	 * database of mOpenHelper. Callers must pair begin with end on the same thread. Work between
	 * them is committed only if setTransactionSuccessful was called. Exceptions are logged rather
	 * than thrown.
	 */
	public void beginTransaction() {
		Log.i(TAG, "Starting transaction");
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			db.beginTransaction();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void endTransaction() {
		Log.i(TAG, "Ending transaction");
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			db.endTransaction();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void setTransactionSuccessful() {
		Log.i(TAG, "Transaction successful!");
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			db.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Logs only whether the WIFI_DB file exists; it never opens it.
	 */
	public void logDbFileState(Context context) {
        try {
            Log.i(TAG, "WiFi DB Existence: " + WIFI_DB + " = ",
            		context.getDatabasePath(WIFI_DB).exists());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Runs only when onUpgrade set UPGRADE_REQD. It closes the temporary helper and then rebuilds
	 * directory_data and both network tables through mOpenHelper inside one transaction.
	 */
	private void checkDbUpgrade(OpenHelper openHelper) {
		Log.i(TAG, String.format("Upgrade status : %s", mUpgradeStatus));
		if (mUpgradeStatus ==DbUpgrade.UPGRADE_REQD) {
			openHelper.close();
			Log.i(TAG, "Starting DB Upgrade check");
			mUpgradeStatus = DbUpgrade.UPGRADE_IN_PROGRESS;
			beginTransaction();
			try {
				// prepareDirectoryDB and loadWifiRecords(Context) return booleans that are only
				// logged. A false result still reaches setTransactionSuccessful and commits; only
				// a thrown exception rolls back in endTransaction.
				Log.i(TAG, "Prepare directory db operation : ",
						prepareDirectoryDB(Config.getInstance(mContext)));
				// This variant reads from the "Profile" directory and does not clear the network
				// tables first, which works here because onUpgrade has just recreated them empty.
				Log.i(TAG, "Load wifi records operation : ",
						loadWifiRecords(mContext));
				Log.i(TAG, "DB Upgrade complete");
				mUpgradeStatus = DbUpgrade.UPGRADE_COMPLETE;
				setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				endTransaction();
			}
		}
	}
    
	private enum DbUpgrade {
		NO_UPGRADE,
		UPGRADE_REQD,
		UPGRADE_IN_PROGRESS,
		UPGRADE_COMPLETE,
	}
    
    /**
     * Runs only if the chosen old file exists. The rename result is logged but not checked, and
     * both old names are then deleted. A failed rename therefore still removes the old file.
     */
    private void cleanupOldDatabases(Context context, String oldDbName)
    {
    		File oldDb = context.getDatabasePath(oldDbName);
    		if (oldDb.exists())
    		{
    	        Log.i(TAG, "Old databases exist. Performing cleanup!");
    	        /* Rename the old database to the current database name */
    	        File dst = new File(
    	        		oldDb.getParent(),
    	        		WIFI_DB);
    	        boolean success = oldDb.renameTo(dst);
    	        String message = String.format("Rename operation: %s to %s - %s",
    	        		oldDbName,
    	        		WIFI_DB,
    	        		getSuccessString(success));
    	        Log.i(TAG, message);
    	        
    	        boolean deletedWifiA = context.deleteDatabase(WIFI_A);
    			boolean deletedWifiB = context.deleteDatabase(WIFI_B);
    			message = String.format("Delete operation: %s - %s, %s - %s",
    					WIFI_A,
    					getSuccessString(deletedWifiA),
    					WIFI_B,
    					getSuccessString(deletedWifiB));
    			Log.i(TAG, message);
    		}
    		logDbFileState(context);
    }
    
	private String getSuccessString(boolean success) {
		return success ? "success" : "failed";
	}
    
	private String nullToEmpty(String str) {
		return (str == null) ? "" : str;
	}
	
	/**
	 * Adds one row to wifi_network, turning each null string into "" because bindString does not
	 * accept null. The bind indexes must follow the column list in the SQL text, which differs
	 * from the parameter order: for example CACertificate binds at 12 and outerTunnelCredType at
	 * 24. Returns false only on SQLiteException.
	 */
	private boolean insert( int priority, String ssid, String prefix, String suffix, 
			String authMethod, String securityMode, String securityKey, String dirId, String protocol,
			String innerIdentity, String outerIdentity, String outerTunnelCredType, String CACertificate,
			String validateServerCertificate, String useGatewayReturnedURL,
			String postConnectURL, String inpr, String supportedPrefixlist, String supportedSuffixlist,  
			String commonrateselector, String iseelenabled, String broadcast, String ServerNameList,
			String TrustedCaList,  String account, String fqdn, String nairealmlist, String rcoilist) {
		
		boolean status = false;
		try {
			// The statement is compiled against the writable database of mOpenHelper once and
			// reused for every later insert.
			if (mInsert == null) {
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				
				String strInsertWifiNetworkDbStmt = "insert into wifi_network (priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id, protocol, inner_identity, outer_identity, ca_certificate, validate_server_cert, Use_gateway_returned_url, post_connect_url,inpr,supportedprefixlist, supportedsuffixlist, commonrateselector,iseelenabled, broadcast, servernameList, trustedcalist, outer_tunnel_credtype, account, fqdn, nairealmlist, rcoilist) values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?,?,?,?)";
				mInsert = db.compileStatement(strInsertWifiNetworkDbStmt);
			}

			mInsert.bindLong(1, priority);
			mInsert.bindString(2, nullToEmpty(ssid));
			mInsert.bindString(3, nullToEmpty(prefix));
			mInsert.bindString(4, nullToEmpty(suffix));
			mInsert.bindString(5, nullToEmpty(authMethod));
			mInsert.bindString(6, nullToEmpty(securityMode));
			mInsert.bindString(7, nullToEmpty(securityKey));
			mInsert.bindString(8, nullToEmpty(dirId));
			mInsert.bindString(9, nullToEmpty(protocol));
			mInsert.bindString(10, nullToEmpty(innerIdentity));
			mInsert.bindString(11, nullToEmpty(outerIdentity));
			mInsert.bindString(12, nullToEmpty(CACertificate));
			mInsert.bindString(13, nullToEmpty(validateServerCertificate));
			mInsert.bindString(14, nullToEmpty(useGatewayReturnedURL));
			mInsert.bindString(15, nullToEmpty(postConnectURL));
			mInsert.bindString(16, nullToEmpty(inpr));
			// eap and other stuff
			mInsert.bindString(17, nullToEmpty(supportedPrefixlist));
			mInsert.bindString(18, nullToEmpty(supportedSuffixlist));
			mInsert.bindString(19, nullToEmpty(commonrateselector));
			mInsert.bindString(20, nullToEmpty(iseelenabled));
			mInsert.bindString(21, nullToEmpty(broadcast));
			// Bind Server Name List and Trusted CA List, eap specific
			mInsert.bindString(22, nullToEmpty(ServerNameList));
			mInsert.bindString(23, nullToEmpty(TrustedCaList));
			// Bind eap cred type:
			mInsert.bindString(24, nullToEmpty(outerTunnelCredType));
			mInsert.bindString(25, nullToEmpty(account));
			// Passpoint entities:
			mInsert.bindString(26, nullToEmpty(fqdn));
			mInsert.bindString(27, nullToEmpty(nairealmlist));
			mInsert.bindString(28, nullToEmpty(rcoilist));
			
			mInsert.executeInsert();
			status = true;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}

		return (status);
	}
	
	/**
	 * Same as the private insert but targets wifi_network_wildcard. The joined regex binds at
	 * index 21, so broadcast and every column after it sit one index later than in wifi_network.
	 */
	private boolean insertWildCard(int priority ,String ssid, String prefix, String suffix,
			String authMethod, String securityMode, String securityKey, String dirId,
			String protocol, String innerIdentity, String outerIdentity, String outerTunnelCredType,
			String CACertificate, String validateServerCertificate,
			String useGatewayReturnedURL, String postConnectURL,String inpr, String supportedPrefixlist,
			String supportedSuffixlist, String commonrateselector, String iseelenabled,
			List<String> wildCardPatterns, String broadcast, String serverNameList,
			String trustedCAList, String account, String fqdn, String nairealmlist, String rcoilist) {
		
		boolean status = false;
		try {
			// The list of patterns is joined into one alternation before binding; see
			// getWildcardPattern.
			String strWildCardPatterns = getWildcardPattern(wildCardPatterns);
			if (mInsertWildCard == null) {
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				
				String strInsertWifiNetworkDbStmt = "insert into wifi_network_wildcard(priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id, protocol, inner_identity, outer_identity,ca_certificate, validate_server_cert, Use_gateway_returned_url, post_connect_url,inpr,supportedprefixlist, supportedsuffixlist, commonrateselector, iseelenabled ,wildcardpattern, broadcast, servernamelist, trustedcalist, outer_tunnel_credtype, account, fqdn, nairealmlist, rcoilist ) values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?,?,?)";
				mInsertWildCard = db.compileStatement(strInsertWifiNetworkDbStmt);
			}
			// Start binding values:
			mInsertWildCard.bindLong(1, priority);
			mInsertWildCard.bindString(2, nullToEmpty(ssid));
			mInsertWildCard.bindString(3, nullToEmpty(prefix));
			mInsertWildCard.bindString(4, nullToEmpty(suffix));
			mInsertWildCard.bindString(5, nullToEmpty(authMethod));
			mInsertWildCard.bindString(6, nullToEmpty(securityMode));
			mInsertWildCard.bindString(7, nullToEmpty(securityKey));
			mInsertWildCard.bindString(8, nullToEmpty(dirId));
			mInsertWildCard.bindString(9, nullToEmpty(protocol));
			mInsertWildCard.bindString(10, nullToEmpty(innerIdentity));
			mInsertWildCard.bindString(11, nullToEmpty(outerIdentity));
			mInsertWildCard.bindString(12, nullToEmpty(CACertificate));
			mInsertWildCard.bindString(13, nullToEmpty(validateServerCertificate));
			mInsertWildCard.bindString(14, nullToEmpty(useGatewayReturnedURL));
			mInsertWildCard.bindString(15, nullToEmpty(postConnectURL));
			mInsertWildCard.bindString(16, nullToEmpty(inpr));
			// eap and other stuff
			mInsertWildCard.bindString(17, nullToEmpty(supportedPrefixlist));
			mInsertWildCard.bindString(18, nullToEmpty(supportedSuffixlist));
			mInsertWildCard.bindString(19, nullToEmpty(commonrateselector));
			mInsertWildCard.bindString(20, nullToEmpty(iseelenabled));
			mInsertWildCard.bindString(21, strWildCardPatterns);
			// Bind BROADCAST
			mInsertWildCard.bindString(22, nullToEmpty(broadcast));
			// bind the rest
			mInsertWildCard.bindString(23, nullToEmpty(serverNameList));
			mInsertWildCard.bindString(24, nullToEmpty(trustedCAList));
			mInsertWildCard.bindString(25, nullToEmpty(outerTunnelCredType));
			mInsertWildCard.bindString(26, nullToEmpty(account));
			// Passpoint config:
			mInsertWildCard.bindString(27, nullToEmpty(fqdn));
			mInsertWildCard.bindString(28, nullToEmpty(nairealmlist));
			mInsertWildCard.bindString(29, nullToEmpty(rcoilist));
			// execute
			mInsertWildCard.executeInsert();
			status = true;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}

		return (status);
	}
	
	/**
	 * Rewrites directory_data from the given Config: first all rows are deleted, then one row is
	 * added per DirectoryXml. Returns false without touching the table when the config is invalid.
	 * A failed single insert is only logged inside insertDirectoryData, so status can still be
	 * true.
	 */
	private boolean prepareDirectoryDB(Config config) {
		boolean status = false;

		try {
			if(!config.isValid()) {
				Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return status;
			}
			// clears all the old directory data from db
			Log.i(TAG, "Clearing old directory data");
			deleteDirectoryData();
			// inserts new directory data into db
			Log.i(TAG, "Inserting new directory data");
			List<DirectoryXml> list = config.getDirectoryXmlList();
			for (DirectoryXml directoryXml : list) {
				insertDirectoryData(directoryXml);
			}
			status = true;
		} catch (Exception e) {
			Log.e(TAG, "prepareDirectoryDB : ", e.getMessage());
		}
		return status;
	}
	
	/**
	 * Reloads the network tables from the update config, reading files from the app-private
	 * "Profile_update" directory. It clears both network tables first, then parses each directory
	 * file in config order. Certificates are looked up under "Profile_update/Custom".
	 */
	private boolean loadWifiRecords() {
		boolean status = true;
		String filePath = "";
		try {
			Config config = Config.getUpdateInstance(mContext);
			if(!config.isValid()) {
				Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}
	        Log.i(TAG, "Deleting wifi network data");
			delete();
			Log.i(TAG, "Parsing directories");
			// The parser is built with the shared helper and reused for every directory. Its
			// directory ID is switched before each file is read.
			IpassDirectoryParser xmlHandler = new IpassDirectoryParser(mInstance);
			List<DirectoryXml> list = config.getDirectoryXmlList();
			for (DirectoryXml directoryXml : list) {
				InputStream stream = null;
                try {
					filePath = mContext.getDir("Profile_update",Context.MODE_PRIVATE) 
							+ "/"
							+ directoryXml.getFileName();
                    stream = new FileInputStream(filePath);
					xmlHandler.setDirectoryID(directoryXml.getId());
					String tempPath = mContext.getDir("Profile_update", Context.MODE_PRIVATE).toString();
					tempPath = tempPath + "/Custom";
					xmlHandler.setCertificatePath(tempPath);
					xmlHandler.readXML(stream);
					Log.i(TAG, "loadWifiRecords(): ",
							String.format("directory %s loaded", filePath));
				} catch (IOException ioe) {
					Log.e(TAG, "loadWifiRecords(): ",
							String.format("XML file not found %s %s", filePath, ioe.getMessage()));
                    status = false;
					break;
				} catch (Exception e) {
					Log.e(TAG, "loadWifiRecords(): ",
							String.format("error processing directory XML %s %s", filePath, e.getMessage()));
                    status = false;
					break;
				} finally {
					close(stream);
				}
			}
        } catch (Exception e) {
			Log.e(TAG, "loadWifiRecords: ", String.format("error processing directory XML %s %s",
					filePath,
                    e.getMessage()));
            status = false;
		}

        return status;
	}
	
	/**
	 * Same loop as loadWifiRecords() but uses Config.getInstance and the "Profile" directory, sets
	 * no certificate path and does not clear the tables. It also replaces the static mContext with
	 * the given context.
	 */
	private boolean loadWifiRecords(Context context) {
		boolean status = true;
        mContext = context;
		String filePath = "";
		Config config = null;
		try {
			config = Config.getInstance(mContext);
			if(!config.isValid()) {
				Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}
			IpassDirectoryParser xmlHandler = new IpassDirectoryParser(mInstance);
			List<DirectoryXml> list = config.getDirectoryXmlList();
			for (DirectoryXml directoryXml : list) {
				InputStream stream = null;
				try {
					filePath = mContext.getDir("Profile",Context.MODE_PRIVATE) + "/"
							+ directoryXml.getFileName();
					stream = new FileInputStream(filePath);
					xmlHandler.setDirectoryID(directoryXml.getId());
					xmlHandler.readXML(stream);
				} catch (FileNotFoundException ioe) {
					Log.e(TAG, "loadWifiRecords(context): ",
							String.format("XML file not found %s %s", filePath, ioe.getMessage()));
					status = false;
					break;
				} catch (Exception e) {
					Log.e(TAG, "loadWifiRecords(context): ",
							String.format("error reading directory XML %s %s", filePath, e.getMessage()));
					status = false;
					break;
				} finally {
					close(stream);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "loadWifiRecords(context): ",
					String.format("error reading directory XML %s %s", filePath, e.getMessage()));
			status = false;
		}

		return status;
	}
	

	/**
	 * Closing errors are logged and ignored so that the caller's cleanup in finally cannot throw.
	 */
	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
				Log.e(TAG, "IOException: ", ignore.getMessage());
				
			}
		}
	}
	
	/**
	 * Adds one directory_data row, with nulls turned into "". An SQLiteException is logged and the
	 * row is skipped without telling the caller.
	 */
	private void insertDirectoryData(DirectoryXml directoryXml)
    {
        try
        {
            if (mInsertDirInfo == null)
            {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                String strDirectoryData = "insert into directory_data (dir_id, filename, version , version_delimiter, geo_region)  values (?,?,?,?, ?)";
                mInsertDirInfo = db.compileStatement(strDirectoryData);
            }
            mInsertDirInfo.bindString(1, nullToEmpty( directoryXml.getId() ));
            mInsertDirInfo.bindString(2, nullToEmpty(directoryXml.getFileName() ));
            mInsertDirInfo.bindString(3, nullToEmpty(directoryXml.getVersion()));
            mInsertDirInfo.bindString(4,nullToEmpty(directoryXml.getDelimiter()));
            mInsertDirInfo.bindString(5,nullToEmpty(directoryXml.getGeoRegion()));
            mInsertDirInfo.executeInsert();
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, e.getMessage());
        }

    }
	/**
	 * Also resets the cached FHIS2 priority, because that value was read from the data being
	 * replaced.
	 */
	private void deleteDirectoryData() {
		try {
			mFHIS2Priority = -1;
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			db.execSQL("delete from directory_data");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Closes the three compiled statements and the open helper. The statement fields keep their
	 * references after closing.
	 */
	public void close() {
		if(mInsert!=null) {
			mInsert.close();
		}
		if (mInsertWildCard !=null) {
			mInsertWildCard.close();
		}
        if(mInsertDirInfo!=null)
        {
        	mInsertDirInfo.close();
        }
		if(mOpenHelper!=null) {
			mOpenHelper.close();
		}
	}
	
    public void delete(){
    		try {
    			// Both network tables are cleared together, and the cached FHIS2 priority and
    			// wildcard patterns are reset.
    			mFHIS2Priority = -1;
    			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    			db.execSQL("delete from wifi_network");
    			db.execSQL("delete from wifi_network_wildcard");
    			// Emptying the cache is required; without it fetchRecordFromWildCard would keep
    			// matching against patterns of deleted rows.
    			mWildCardPattens.clear();
    		}
    		catch (Exception e) {
    			Log.e(TAG, e.getMessage());
    		}
    }
    
	/**
	 * Returns a cursor over the wildcard rows whose regex fully matches the SSID, ordered by
	 * priority then id, or null when none match or a query fails. The caller must close a non-null
	 * cursor.
	 */
	private Cursor fetchRecordFromWildCard(String ssid)
	{
		Cursor cursor = null;
		try {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			//lazy initialization of wildCard patterns list !
			if(mWildCardPattens.size()>0){
				// The cache is used only when it already holds patterns. If the table has no
				// usable patterns, every call queries the table again.
				for(WildCardPattern temp:mWildCardPattens){
					if(temp.matches(ssid))
						ids.add(temp.getID());
					}
			}
			else{
				try {
					String columns[] = new String[] {
						"id",
						"wildcardpattern"
					};
					// Reads id and wildcardpattern ordered by priority. Rows with an empty
					// pattern, such as those stored from a null pattern list, are skipped and
					// never cached.
					Cursor patternCursor = mOpenHelper.getReadableDatabase().query(
					    true,
					    "wifi_network_wildcard",
					    columns,
					    null,
					    null,
					    null,
					    null,
					    "priority",
					    null);
					if (patternCursor != null) {
						while (patternCursor.moveToNext()) {
							int id = patternCursor.getInt(0);
							String tmpPattern = patternCursor.getString(1);
							if(StringUtil.isNullOrEmpty(tmpPattern))
								continue;
							WildCardPattern wcPattern = new WildCardPattern(id,tmpPattern);
							mWildCardPattens.add(wcPattern);
							if(wcPattern.matches(ssid))
								ids.add(id);
						}
						patternCursor.close();
					}
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage());
				}

			}
			if(ids.size()>0){
				// Turns the matched ids into a WHERE clause for a second query that fetches full
				// rows. The ids come from integers, so no escaping is needed.
				String selection = getselection(ids);
				cursor = mOpenHelper.getReadableDatabase().query(
						    true,
						    "wifi_network_wildcard",
						    wifiNetworkColumns,
						    selection,
						    null,
						    null,
						    null,
						    "priority,id",
						    null);

			}
		}catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return cursor;
	}

	/**
	 * Joins the patterns into one alternation with each one in brackets: ["Hot.*", "Cafe1"] gives
	 * "(Hot.*)|(Cafe1)". A null or empty list gives "".
	 */
	private String getWildcardPattern(List<String> wildCardPatterns) {
		StringBuilder formattedPattern=new StringBuilder();
		if (wildCardPatterns!=null){
			for (String tmppattern : wildCardPatterns) {
				if(formattedPattern.length()!=0)
					formattedPattern.append("|");
				formattedPattern.append("(")
				.append(tmppattern)
				.append(")");
			}
		}
		
		return formattedPattern.toString();
	}
	
	/**
	 * One id gives "id= 5"; ids [3, 7] give "id in ( 3, 7)". Callers pass a non-empty list,
	 * because an empty one would yield just ")".
	 */
	private String getselection(ArrayList<Integer> ids){
		
		StringBuilder selection=new StringBuilder();
		if(ids.size()==1){
			selection.append(String.format(Locale.US,"id= %d",ids.get(0)));
		}
		else{
			for (Integer  tmpId : ids) {
				if (selection.length() ==0 )
					selection.append(String.format(Locale.US, "id in ( %d", tmpId));
				else
					selection.append(String.format(Locale.US,", %d",tmpId));
			}
			selection.append(")");
		}
		return selection.toString();
	}
	
	/**
	 * Returns dir_id from the first row of a DISTINCT query with no ORDER BY, or "" when
	 * directory_data is empty or the query fails.
	 */
	public String getFirstDirectoryIdFromList() {
        String dirId = "";
        try {
            String columns[] = new String[]{
                    "dir_id"
            };
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor cursor = db.query(
                true,
                "directory_data",
                columns,
                null,
                null,
                null,
                null,
                null,
                null
            );
            if(null!=cursor) {
                if(cursor.moveToNext())
                    dirId = cursor.getString(0);
                cursor.close();
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return dirId;
    }
	/**
	 * Rebuilds DirectoryXml objects from every distinct directory_data row. Returns an empty list,
	 * never null, on failure.
	 */
	public List<DirectoryXml> getDirectoryXmlList(){

		List<DirectoryXml> list = new ArrayList<>();
		
		try {
			String columns[] = new String[] {
					"dir_id",
					"filename",
					"version",
					"version_delimiter",
					"geo_region"
			};
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			Cursor cursor = db.query(
              true,
              "directory_data",
              columns,
              null,
              null,
              null,
              null,
              null,
              null
			);
			if(null!=cursor) {
				while (cursor.moveToNext()) {
					DirectoryXml directoryXml = new DirectoryXml(
                	cursor.getString(0),
                	cursor.getString(1),
                	cursor.getString(2),
                	cursor.getString(3),
                	cursor.getString(4)
					);
					list.add(directoryXml);
				}
				cursor.close();
			}
			Log.i(TAG, "Total directory record count : " ,list.size());
		}catch (SQLException e) {
			Log.e(TAG, "getDirectoryXmlList: ", e.getMessage());
		}
		return list;
	}
	
	/**
	 * Finds the directory that owns the most wifi_network rows whose auth_method contains
	 * authMethod as a substring, using LIKE "%authMethod%". Returns "" for a null or empty
	 * argument, when no row matches, or on error.
	 */
	public String getMaxCountDirId(String authMethod){
		String maxCountDirId = "";
		Cursor cursor = null;
		if (StringUtil.isNullOrEmpty(authMethod))
			return maxCountDirId;
		final String selection = "select dir_id from wifi_network where auth_method like ? "
				+ "group by dir_id order by count(dir_id) desc limit 1";
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		try {
			cursor = db.rawQuery(selection, new String[]{"%"+authMethod+"%"});

			if (cursor != null && cursor.moveToNext()) {
				maxCountDirId = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return maxCountDirId;
	}

	/*** 
	* get the priority of FHIS directory entry 
	* */
	private int getPriority(String dirId){
		if(mFHIS2Priority!=-1){
			return mFHIS2Priority;
		}
		else{
			//magic number indicating no FHIS records in DB
			mFHIS2Priority = 1000;
		}
		Cursor cursor = null;
		try {
			final String selection = "select priority from wifi_network where dir_id = ? limit 1";
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			cursor = db.rawQuery(selection, new String[]{dirId});

			// With no matching row moveToFirst is false and the 1000 set above is kept. A query
			// exception also keeps it.
			if (cursor.moveToFirst()) {
				mFHIS2Priority = cursor.getInt(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return mFHIS2Priority;
	}
	
	/**
	 * Builds the ordered list of candidate records for one SSID and security type. The sources are
	 * added in this order: an FHIS2 record when the SSID is in the FHIS2 database, then wildcard
	 * matches, then exact SSID matches. Duplicates across the last two are removed through
	 * recordSet. Returns null when Config has no directories.
	 */
	public IpassNwRecordList select(String ssid, String secType) {
		if(Config.getInstance(mContext).getDirectoryList().size()==0 ){
			Log.i(TAG, "Directory list is empty!!");
			return null;
		}
		String selection=null;
		// HashSet to check for duplicate records
		HashSet<String> recordSet = new HashSet<>();
		IpassNwRecordList recordList = new IpassNwRecordList();
		try {
			// sqlEscapeString quotes the SSID and doubles embedded quotes, so an SSID like Bob's
			// Wi-Fi becomes ssid= 'Bob''s Wi-Fi'.
			selection = String.format("ssid= %s", DatabaseUtils.sqlEscapeString(ssid));
			Log.d(TAG, "Fetching Record for :" + ssid);

			//if FHIS 2 profile present and SSID present in FHIS2 DB then use FHIS2 profile id and auth method
			//else use regular directory/profile
			Config config = Config.getInstance(mContext);
			IpassDirectoryRecord fhisDir = config.getFHISDirectory();

			if(fhisDir != null) {
				FHIS2DBHelper configDB = FHIS2DBHelper.getInstance(mContext);
				// The FHIS2 record is added only when the FHIS2 database has a config for this
				// SSID. Its priority is borrowed from the wifi_network rows of the FHIS directory
				// through getPriority.
				if(configDB.createConfigBySSID(ssid).size() > 0) {
					Log.i(TAG, String.format("%s is present in FHIS2 DB", ssid));
					String dir_id = fhisDir.getDirectoryId();
					EnumAuthenticationMethod method = EnumAuthenticationMethod.FHIS2;
					IpassNwRecord record = new IpassNwRecord(
					ssid,
					"",
					"",
					NetworkUtil.getAuthMethodStr(method),
					"", //security mode
                    secType,
					"", //security key
					IpassNwRecord.Source.DIRECTORY,
					getPriority(dir_id), //priority of the FHIS directory entries
					dir_id, //dir_id is there in fhis2Directory
					"0", //use gateway url flag is false
					NetworkUtil.getAuthMethodStr(method) //access procedure
					);
					record.setPasswordMode(UserPref.getInstance(mContext));
					//ssid specific info
					IpassNwRecord.FHIS2AuthConfig authConfig = new IpassNwRecord.FHIS2AuthConfig();
					authConfig.setUseWildcard(true);
					record.setFHIS2AuthConfig(authConfig);
					recordList.add(record);
				}
			}
			
			// Wildcard rows go through the same security filter and duplicate check as exact rows.
			// Because they run first, an exact row with the same key is dropped.
			Cursor cursor = fetchRecordFromWildCard(ssid);
			if (cursor != null) {
				prepareNetworkRecordList(cursor, recordList, ssid, secType, recordSet);
				cursor.close();
			}
			
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			cursor = db.query(
					true,
					"wifi_network",
					wifiNetworkColumns,
					selection,
					null,
					null,
					null,
					"priority",
					null);
			if (cursor != null) {
				prepareNetworkRecordList(cursor, recordList, ssid, secType, recordSet);
				cursor.close();
			}
			
			if (recordList.size()==0) {
				Log.i(TAG, "Selection: " + selection +
						" returned no records.");
			} else {
				// Sorts by ascending priority number. Collections.sort is stable, so records with
				// equal priority keep the order FHIS2, wildcard, exact.
				Collections.sort(recordList,new Comparator<IpassNwRecord>() {
					@Override
					public int compare(IpassNwRecord nw1, IpassNwRecord nw2) {
						return (nw1.getPriority() - nw2.getPriority());
					}

				});
				Log.i(TAG, "Selection: " + selection +
						" returned " + recordList.size() + " records");
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, sqle.getMessage());
		}
		return recordList;
	}

	/**
	 * Returns every wifi_network row whose security_mode text is "2048", keyed by SSID, or null
	 * when Config has no directories. Rows are read in priority order and a later row with the
	 * same SSID replaces the earlier one in the map.
	 */
	public HashMap<String, WiFiNetwork> getEAPNetworks()
	{
		if(Config.getInstance(mContext).getDirectoryList().size()==0 ){
			Log.i(TAG, "Directory list is empty!!");
			return null;
		}
		HashMap<String, WiFiNetwork> eapNetwork = new HashMap<>();
		String selection = new StringBuilder()
				.append("security_mode")
				.append("= ")
				.append(DatabaseUtils.sqlEscapeString("2048")) // only the records with security mode 2048
				.toString();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(
				true,
				"wifi_network",
				wifiNetworkColumns,
				selection,
				null,
				null,
				null,
				"priority",
				null);
		if (cursor != null) {
			prepareEAPNetworkRecordList(cursor, eapNetwork);
			cursor.close();
		}
		return eapNetwork;
	}

	/**
	 * Get the Passpoint entries, i.e. the wifi network records with a non-empty fqdn.
	 */

	public List<PasspointEntry> getPasspointEntries()
	{
		if(Config.getInstance(mContext).getDirectoryList().size()==0 ){
			Log.i(TAG, "Directory list is empty!!");
			return null;
		}
		String selection = new StringBuilder()
				.append("fqdn")
				.append("!=")
				.append( DatabaseUtils.sqlEscapeString("") )
				.toString();
		Cursor cursor = mOpenHelper.getReadableDatabase().query(
				true,
				"wifi_network",
				wifiNetworkColumns,
				selection,
				null,
				null,
				null,
				"priority",
				null);
		ArrayList<PasspointEntry> passpointEntries = new ArrayList<>();
		if (cursor != null) {
			preparePasspointNetworkRecordList(cursor, passpointEntries);
			cursor.close();
		}
		return passpointEntries;
	}
	
	/**
	 * Empties both network tables and directory_data, then deletes the old database file not
	 * chosen in the constructor. The deletion is opposite to that choice because the chosen file
	 * was already renamed there.
	 */
	public void handleDeactivation(){
		// Delete the records
		Context appContext = mContext;
        WifiNetworkHelper.getInstance(appContext).delete();
		WifiNetworkHelper.getInstance(appContext).deleteDirectoryData();
        String dbName = UserPref.getInstance(mContext).isUsingWifiA() ?
        		WIFI_B : WIFI_A;
        mContext.deleteDatabase(dbName);
	}
	
	/**
	 * Routes a parsed record to the wildcard table when isWildCardEnabled, otherwise to
	 * wifi_network. wildCardPatterns is used only on the wildcard path. Returns whether the insert
	 * succeeded.
	 */
	public boolean insert(
			int priority, String ssid, String prefix, String suffix,
			String authMethod, String securityMode, String securityKey,
			String dirId, String protocol, String innerIdentity,
			String outerIdentity, String outerTunnelCredType, String CACertificate, String validateServerCertificate,
			String useGatewayReturnedURL,
			String postConnectURL, String inpr,
			String supportedPrefixlist,
			String supportedSuffixlist, 
			String commonrateselector,
			String iseelenabled,
			boolean isWildCardEnabled,
			List<String> wildCardPatterns, 
			String broadcast,
			String serverNameList,
			String trustedCAList,
			String account,
			String fqdn,
			String nairealmlist,
			String rcoilist
	) {
		
		return	isWildCardEnabled?
		insertWildCard(priority, ssid, prefix, suffix, authMethod, securityMode, securityKey, dirId,
				protocol, innerIdentity, outerIdentity, outerTunnelCredType, CACertificate, validateServerCertificate, useGatewayReturnedURL,
				postConnectURL, inpr, supportedPrefixlist, supportedSuffixlist, commonrateselector, iseelenabled, 
				wildCardPatterns, broadcast, serverNameList, trustedCAList, account,fqdn,nairealmlist,rcoilist) :
		insert(priority, ssid, prefix, suffix, authMethod, securityMode, securityKey, dirId,
				protocol, innerIdentity, outerIdentity, outerTunnelCredType, CACertificate, validateServerCertificate, useGatewayReturnedURL,
				postConnectURL, inpr, supportedPrefixlist, supportedSuffixlist, commonrateselector, iseelenabled, 
				broadcast, serverNameList, trustedCAList, account,fqdn,nairealmlist,rcoilist);
	}

	/**
	 * Fetch current count of records in wifi network table.
	 */
	public int getRecordCount() {
		int count = 0;
		try {
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			String columns[] = new String[] { "count(*)" };
			Cursor cursor = db.query("wifi_network",
					columns,
					null,
					null,
					null,
					null,
					null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
		return (count);
	}

	/**
	 * Rebuilds everything from the update config. loadWifiRecords() runs only if
	 * prepareDirectoryDB succeeded, because of the short-circuit &&. No transaction is opened
	 * here; callers can wrap it with beginTransaction/endTransaction.
	 */
	public boolean loadRecords() {
		Config config = Config.getUpdateInstance(mContext);
		return prepareDirectoryDB(config) &&
				loadWifiRecords();
	}

	/**
	 * Turns cursor rows into IpassNwRecords and appends those that pass the security filter and
	 * the duplicate check. Every record takes the requested SSID, not the row's own ssid column,
	 * which for wildcard rows can differ.
	 */
	private void prepareNetworkRecordList(Cursor cursor,IpassNwRecordList recordList,
			String ssid, String secType, HashSet<String> recordSet) {

		if (cursor != null) {
        try {
            int secMode = 0;
            try {
				// A non-numeric secType leaves secMode at 0, and then no row can pass the AND
				// below, so nothing is added.
				secMode = Integer.valueOf(secType);
            } catch (NumberFormatException e) {
				Log.e(TAG, String.format("Invalid security value %s for %s", secType, ssid));
            }
            while (cursor.moveToNext()) {
				// bitwise AND of the security modes
                if ((cursor.getInt(4) & secMode) != 0)  {
                    IpassNwRecord record = new IpassNwRecord();
                    record.setSsid(ssid);
                    record.setPrefix(cursor.getString(1));
                    record.setSuffix(cursor.getString(2));

					String authMethod = cursor.getString(3);
					String authMethodStr = NetworkUtil.convertToAuthMethodStr(authMethod);
					record.setAuthMethod(authMethodStr);
                    record.setAccessProcedure(authMethod);

                    record.setSecurityMode(cursor.getString(4));
                    record.setSecurityKey(cursor.getString(5));
                    record.setPriority(cursor.getInt(6));
                    record.setDirectoryId(cursor.getString(7));
                    record.setSource(IpassNwRecord.Source.DIRECTORY);
				    String protocol = cursor.getString(8);
				    String innerIdentity = cursor.getString(9);
				    String outerIdentity = cursor.getString(10);
					String serverNameList = cursor.getString(21);
					String trustedCAList = cursor.getString(22);
					String caCertificate = cursor.getString(11);
					String validateServerCertificate = cursor.getString(12);
					String outerTunnelCred = cursor.getString(23);
					String account = cursor.getString(24);
					/*
					validate credtype
					*/
					CredentialType outerTunnelCredType = null;
					// Only the two known credential names are recognized, ignoring case. Any other
					// value, including "", leaves the type null.
					if (outerTunnelCred!=null){
						if (outerTunnelCred.compareToIgnoreCase(CredentialType.DEFINED_SOURCE.toString()) ==0)
							outerTunnelCredType = CredentialType.DEFINED_SOURCE;
						else if (outerTunnelCred.compareToIgnoreCase(CredentialType.USER_SPECIFIED.toString()) ==0)
							outerTunnelCredType = CredentialType.USER_SPECIFIED;
					}

					boolean validateServerCert = false;
				    // Only the text "true", in any case, turns validation on; "", "1" or "yes"
				    // leave it false.
				    if(validateServerCertificate!=null){
						validateServerCert = validateServerCertificate.compareToIgnoreCase("true")==0;
					}

					InnerTunnelFormat innerTunnel = new InnerTunnelFormat(innerIdentity);
					OuterTunnelFormat outerTunnel = new OuterTunnelFormat(outerTunnelCredType,outerIdentity);
					
					//Store the next entries
				    IpassNwRecord.EapConfig config = new IpassNwRecord.EapConfig(account,protocol,authMethod,
						innerTunnel,outerTunnel,serverNameList,trustedCAList,caCertificate,validateServerCert);

					record.setEapConfig(config);
					
                    // setting gateway related properties.
                    record.setGatewayReturnedURLFlag(cursor.getString(13));
                    record.setLocalContentURL(cursor.getString(14));
                    
                    record.setSupportedPrefixList(cursor.getString(16));  
                    record.setSupportedSuffixList(cursor.getString(17));
                    
                    record.setCommonRateSelector(cursor.getString(18));
                    
                    record.setISEELEnabled(Config.getInstance(mContext),cursor.getString(19));
                    
                    record.setPasswordMode(UserPref.getInstance(mContext));
                    //Set broadcast value
                    record.setBroadcast(cursor.getString(20));
                    
                    String profileInstallFileName = Config.getInstance(mContext).getAuthFormat(record.getDirectoryId());
                    IpassDirectoryRecord directoryToCheckForUsid =Config.getInstance(mContext).getDirectoryRecord(record.getDirectoryId());

                    // A record whose directory is missing from the current Config is dropped. The
                    // key joins auth info, install file name, USID flag and sorted prefix and
                    // suffix lists; when two records share a key, only the first one kept reaches
                    // the list.
                    if(directoryToCheckForUsid!=null) {
                        //protection against duplicate records
                        String recordKey=record.getAuthInfo()+profileInstallFileName+directoryToCheckForUsid.isUsidEnabled()+record.getSortedPrefixListStrRepresentation()+record.getSortedSuffixListStrRepresentation();
                        if(!recordSet.contains(recordKey))
                        {
                            Log.i(TAG, ssid," ",recordKey,"and"," >> "+record.toString());
                            recordList.add(record);
                            recordSet.add(recordKey);
                        }
                    }

                }
            }
        } catch (Exception e) {
             Log.e(TAG, e.getMessage());
        }
		}
	}

	// populates EAP networks to the map that is passed
	void prepareEAPNetworkRecordList(Cursor cursor, HashMap<String, WiFiNetwork> eapNetworkList) {

		if (cursor != null) {
		try {
			while (cursor.moveToNext())
			{
				IpassNwRecord record = new IpassNwRecord();
				record.setSsid(cursor.getString(0));
				record.setPrefix(cursor.getString(1));
				record.setSuffix(cursor.getString(2));

				String authMethod = cursor.getString(3);
				String authMethodStr = NetworkUtil.convertToAuthMethodStr(authMethod);
				record.setAuthMethod(authMethodStr);
				record.setAccessProcedure(authMethod);

				record.setSecurityMode(cursor.getString(4));
				record.setSecurityKey(cursor.getString(5));
				record.setPriority(cursor.getInt(6));
				record.setDirectoryId(cursor.getString(7));
				record.setSource(IpassNwRecord.Source.DIRECTORY);

				String protocol = cursor.getString(8);
				String innerIdentity = cursor.getString(9);
				String outerIdentity = cursor.getString(10);
				String serverNameList = cursor.getString(21);
				String trustedCAList = cursor.getString(22);
				String caCertificate = cursor.getString(11);
				String validateServerCertificate = cursor.getString(12);
				String outerTunnelCred = cursor.getString(23);
				String account = cursor.getString(24);
				/*
                validate credtype
                */
				CredentialType outerTunnelCredType = null;
				if (outerTunnelCred != null)
				{
					if (outerTunnelCred.compareToIgnoreCase(CredentialType.DEFINED_SOURCE.toString()) == 0)
						outerTunnelCredType = CredentialType.DEFINED_SOURCE;
					else if (outerTunnelCred.compareToIgnoreCase(CredentialType.USER_SPECIFIED.toString()) == 0)
						outerTunnelCredType = CredentialType.USER_SPECIFIED;
				}

				boolean validateServerCert = false;
				if (validateServerCertificate != null)
				{
					validateServerCert = validateServerCertificate.compareToIgnoreCase("true") == 0;
				}

				InnerTunnelFormat innerTunnel = new InnerTunnelFormat(innerIdentity);
				OuterTunnelFormat outerTunnel = new OuterTunnelFormat(outerTunnelCredType, outerIdentity);

				//Store the next entries
				IpassNwRecord.EapConfig config = new IpassNwRecord.EapConfig(account, protocol, authMethod,
						innerTunnel, outerTunnel, serverNameList, trustedCAList, caCertificate, validateServerCert);

				record.setEapConfig(config);

				// setting gateway related properties.
				record.setGatewayReturnedURLFlag(cursor.getString(13));
				record.setLocalContentURL(cursor.getString(14));

				record.setSupportedPrefixList(cursor.getString(16));
				record.setSupportedSuffixList(cursor.getString(17));

				record.setCommonRateSelector(cursor.getString(18));

				record.setISEELEnabled(Config.getInstance(mContext), cursor.getString(19));

				record.setPasswordMode(UserPref.getInstance(mContext));
				//Set broadcast value
				record.setBroadcast(cursor.getString(20));

				if (!record.getSsid().isEmpty())
				{
					WiFiNetwork passpointNw = new WiFiNetwork(record.getSsid(), record.getBroadcast(), record.getSecurityMode(), record);
					// The map key is the network's SSID, so a later row for the same SSID
					// overwrites the earlier entry.
					eapNetworkList.put(passpointNw.mSsid, passpointNw);
				}
				else
					Log.i(TAG, "Not creating eap network as SSID is empty");
			}
		}
		catch (SQLException sQException) { Log.e(TAG, sQException.getMessage()); }
		}
	}

	/*
		Builds PasspointEntry objects from the wifi network records.
	 */

	void preparePasspointNetworkRecordList(Cursor cursor, List<PasspointEntry> enterpriseEntries) {

		if (cursor != null) {
		try {
			while (cursor.moveToNext())
			{
				IpassNwRecord record = new IpassNwRecord();
				record.setSsid(cursor.getString(0));
				record.setPrefix(cursor.getString(1));
				record.setSuffix(cursor.getString(2));

				String authMethod = cursor.getString(3);
				String authMethodStr = NetworkUtil.convertToAuthMethodStr(authMethod);
				record.setAuthMethod(authMethodStr);
				record.setAccessProcedure(authMethod);

				record.setSecurityMode(cursor.getString(4));
				record.setPriority(cursor.getInt(6));
				record.setDirectoryId(cursor.getString(7));
				record.setSource(IpassNwRecord.Source.DIRECTORY);

				String protocol = cursor.getString(8);
				String innerIdentity = cursor.getString(9);
				String outerIdentity = cursor.getString(10);
				String serverNameList = cursor.getString(21);
				String trustedCAList = cursor.getString(22);
				String validateServerCertificate = cursor.getString(12);
				String outerTunnelCred = cursor.getString(23);
				String account = cursor.getString(24);
				String fqdn = cursor.getString(25);
				String nairealm = cursor.getString(26);
				String rcoi = cursor.getString(27);
				/*
                validate credtype
                */
				CredentialType outerTunnelCredType = null;
				if (outerTunnelCred != null)
				{
					if (outerTunnelCred.compareToIgnoreCase(CredentialType.DEFINED_SOURCE.toString()) == 0)
						outerTunnelCredType = CredentialType.DEFINED_SOURCE;
					else if (outerTunnelCred.compareToIgnoreCase(CredentialType.USER_SPECIFIED.toString()) == 0)
						outerTunnelCredType = CredentialType.USER_SPECIFIED;
				}

				boolean validateServerCert = false;
				if (validateServerCertificate != null)
				{
					validateServerCert = validateServerCertificate.compareToIgnoreCase("true") == 0;
				}

				InnerTunnelFormat innerTunnel = new InnerTunnelFormat(innerIdentity);
				OuterTunnelFormat outerTunnel = new OuterTunnelFormat(outerTunnelCredType, outerIdentity);

				//Store the next entries, without CA certificate
				IpassNwRecord.EapConfig config = new IpassNwRecord.EapConfig(account, protocol, authMethod,
						innerTunnel, outerTunnel, serverNameList, trustedCAList, null, validateServerCert);

				record.setEapConfig(config);

				record.setSupportedPrefixList(cursor.getString(16));
				record.setSupportedSuffixList(cursor.getString(17));

				record.setCommonRateSelector(cursor.getString(18));

				record.setISEELEnabled(Config.getInstance(mContext), cursor.getString(19));

				record.setPasswordMode(UserPref.getInstance(mContext));
				//Set broadcast value
				record.setBroadcast(cursor.getString(20));

                /*
                Now parsing/construction of Passpoint Entry can happen.
                 */
				PasspointSerializer serializer = new PasspointSerializer();
				List<String> arrayList = serializer.getNAIRealmList(nairealm);
				List<String> RCOI = serializer.getRCOIList(rcoi);
				PasspointEntry entry = new PasspointEntry(fqdn, record.getSecurityMode(), record, arrayList, RCOI);
				enterpriseEntries.add(entry);
			}
		}
		catch (SQLException sQException) { Log.e(TAG, sQException.getMessage()); }
		}
	}

	/**
	 * Holds the SSID and security mode of one hidden network returned by getNonBroadcastNetworks.
	 */
	public class NonBroadcastNetwork {
		private String mSSID;
		private String mSecurity;
		NonBroadcastNetwork(String ssid, String security) {
			mSSID = ssid;
			mSecurity = security;
		}

		public String getSSID() { return mSSID; }

		public String getSecurity() { return mSecurity; }
	}
	
	/**
	 * Lists wifi_network rows whose broadcast column equals "false", in priority order and
	 * skipping empty SSIDs. Returns null when Config has no directories, and an empty list on
	 * query failure.
	 */
	public List <NonBroadcastNetwork> getNonBroadcastNetworks(){
		if(Config.getInstance(mContext).getDirectoryList().size()==0 ){
			Log.i(TAG, "Directory list is empty!!");
			return null;
		}

		List <NonBroadcastNetwork> arrNonBroadcastNw = new ArrayList<WifiNetworkHelper.NonBroadcastNetwork>();
		// The = test is case-sensitive, so a stored "False" or "0" is not treated as
		// non-broadcast.
		String selection = new StringBuilder()
				.append("broadcast")
				.append("= ")
				.append(DatabaseUtils.sqlEscapeString("false"))
				.toString();
		
		Cursor cursor = null;
		try {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();	
		cursor = db.query(
				true,
				"wifi_network",
				new String[] {
					"ssid",
					"security_mode"
				},
				selection,
				null,
				null,
				null,
				"priority",
				null);
		if(cursor!=null){
			while (cursor.moveToNext()) {
				String ssid = cursor.getString(0);
				String security = cursor.getString(1);
				if (ssid != null && ssid.length() > 0) {
					NonBroadcastNetwork network = new NonBroadcastNetwork(ssid, security);
					arrNonBroadcastNw.add(network);
				}
			}
		}
		}
		catch (SQLiteException mSqex){
            Log.e(TAG, "SQLiteException:", mSqex.getMessage());
        }
        finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		
		return arrNonBroadcastNw;
	}

}
