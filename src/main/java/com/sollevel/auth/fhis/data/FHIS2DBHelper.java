/*
 * Reads FHIS configuration blobs from the fhis21.sqlite database and reports its data version as
 * an HTTP query fragment. getInstance creates one shared instance. Its constructor opens the
 * SQLite helper and subscribes to provisioning events. After a successful, non-startup
 * provisioning, the receiver checks for the fhis_v2_config table. If the table is absent, it
 * schedules a profile update five seconds later on a short-lived HandlerThread. createConfigByID
 * and createConfigBySSID read fhis_v2_config and turn its rows into FHISConfig objects through
 * FHISConfig.parseJson, keeping only configs with at least one action.
 */
package com.sollevel.auth.fhis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FHIS2DBHelper
{
    private final static int DATABASE_VERSION = 1;
    public final static String DATABASE_NAME = "fhis21.sqlite";
    private static final String TAG = "SMC.FHIS2DBHelper";
    private final Context mContext;
    private static FHIS2DBHelper mInstance = null;
    private OpenHelper mOpenHelper;
    private final ProvisionEventReceiver mProvisionEventReceiver = new ProvisionEventReceiver();

    private FHIS2DBHelper(Context context)
    {
        mContext = context;
        mOpenHelper = new OpenHelper(context);
        // Subscribing here means the receiver can fire before any query is made; it relies on
        // mOpenHelper, which is assigned just above.
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, mProvisionEventReceiver);
    }

    /**
     * Builds an SQL IN list: [4, 9, 12] gives "(4, 9, 12)", [4] gives "(4)" and an empty list
     * gives "()".
     */
    private String getActionIdStr(List<Long> blobs)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("(");
        for (Iterator<Long> itBlob = blobs.iterator(); itBlob.hasNext();) {
            Long blob_id = itBlob.next();
            builder.append(blob_id.toString());
            if (itBlob.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two helpers and two event
     * subscriptions; only the first caller's Context is kept, and later contexts are ignored.
     */
    public static synchronized FHIS2DBHelper getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new FHIS2DBHelper(context);
        }
        return mInstance;
    }

    /**
     * onCreate and onUpgrade only log, so this helper never creates or alters tables.
     */
    private static class OpenHelper extends SQLiteOpenHelper
    {

        OpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {
            Log.d(TAG, "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            Log.i(TAG, "onUpgrade");
        }

    }

    /**
     * Held by getVersion while it reads fhis_version; the createConfig methods below do not take
     * it.
     */
    public static final Object mSyncObj = new Object();
    private static final String HTTP_PARAM_FHISDB_V2 = "&fhisv2.1=";

    private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            if ((event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED) &&
                    (event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)) {
                if (!event.isStartUp()) {
                    // Check to see if the FHIS2 table is present
                    try {
                        // If opening or querying the database throws, the catch below logs it and
                        // the unsubscribe is skipped, so the check runs again on the next
                        // qualifying event.
                        if (!isFHIS2TablePresent(mOpenHelper.getReadableDatabase())) {
                            Log.i(TAG, "FHIS2 Table not present after activation! Triggering delayed update");
                            triggerDelayedProfileUpdate();
                        }
                        else {
                            Log.i(TAG, "FHIS2 table present");
                        }
                        EventCenter.getInstance().unsubscribe(mProvisionEventReceiver);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Counts sqlite_master rows naming fhis_v2_config. The cursor is closed before the count is
     * tested, and a null cursor counts as absent.
     */
    private boolean isFHIS2TablePresent(SQLiteDatabase readableDatabase)
    {
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'fhis_v2_config'";
        Cursor cursor = readableDatabase.rawQuery(query, null);
        if (cursor != null) {
            int nCount = cursor.getCount();
            cursor.close();
            if (nCount > 0) {
                return true;
            }
        }
        return false;
    }

    private void triggerDelayedProfileUpdate()
    {
        final HandlerThread updateThread = new HandlerThread("DelayedProfileUpdate");
        updateThread.start();

        // Posts to the new thread's looper with a 5*1000 ms delay, so doUpdate runs about five
        // seconds later, off the caller's thread. The quit in finally stops that thread even if
        // doUpdate throws.
        new Handler(updateThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    ProvisionManager.getInstance(mContext).doUpdate();
                }
                finally {
                    updateThread.quit();
                }
                return true;
            }
        }).sendEmptyMessageDelayed(0, 5*1000);
    }

    /**
     * Closes only the SQLite helper; the singleton and its event subscription remain, and a later
     * getReadableDatabase call reopens the database.
     */
    public void close()
    {
        if (mOpenHelper != null) {
            mOpenHelper.close();
        }
    }

    /**
     * Returns one FHISConfig per distinct (blob_val, blob_id) row whose blob_id is in blobs,
     * dropping configs with no actions. Any exception, including a bad blob, is logged and stops
     * the loop, so the list holds only the configs read before it.
     */
    public List<FHISConfig> createConfigByID(List<Long> blobs)
    {
        List<FHISConfig> allConfigs = new ArrayList<FHISConfig>();
        String table_name = "fhis_v2_config";
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table_name);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String select_query = "select distinct blob_val, blob_id from "+table_name+
                " where blob_id in "+getActionIdStr(blobs);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(select_query, null);
            if (cursor != null){
                while (cursor.moveToNext()) {
                    byte[] blob_val_blob = cursor.getBlob(cursor.getColumnIndex("blob_val"));
                    String blob_val_str = new String(blob_val_blob, "UTF-8");
                    long blob_id_val = cursor.getLong(cursor.getColumnIndex("blob_id"));
                    FHISConfig config = FHISConfig.parseJson(blob_id_val, blob_val_str, FHISConfig.Source.ID);
                    if (config.allActions.size() > 0) {
                        Log.i(TAG, "Found blob through ID");
                        allConfigs.add(config);
                    }
                    else {
                        Log.e(TAG, "Found invalid blob for " + blob_id_val);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return allConfigs;
    }

    /**
     * Matches the ssid column against StringUtil.asciiToHex(ssid), which is bound as a LIKE
     * argument. Returns at most one config per blob_id, in cursor order, and handles exceptions as
     * createConfigByID does.
     */
    public List<FHISConfig> createConfigBySSID(String ssid)
    {
        List<FHISConfig> allConfigs = new ArrayList<FHISConfig>();
        String table_name = "fhis_v2_config";
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table_name);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(db, new String[] { "blob_val", "blob_id" }, "ssid like ?", new String[] {StringUtil.asciiToHex(ssid)}, null, null, null);
            if (cursor != null){
                while (cursor.moveToNext()) {
                    byte[] blob_val_blob = cursor.getBlob(cursor.getColumnIndex("blob_val"));
                    String blob_val_str = new String(blob_val_blob, "UTF-8");
                    long blob_id_val = cursor.getLong(cursor.getColumnIndex("blob_id"));
                    // Skip blobs that were already added
                    boolean isBlobPresent = false;
                    for (FHISConfig config : allConfigs) {
                        if (config.blobId == blob_id_val) {
                            isBlobPresent = true;
                            break;
                        }
                    }
                    if (!isBlobPresent) {
                        FHISConfig config = FHISConfig.parseJson(blob_id_val, blob_val_str, FHISConfig.Source.SSID);
                        if (config.allActions.size() > 0) {
                            Log.i(TAG, "Found blob through SSID");
                            allConfigs.add(config);
                        }
                        else {
                            Log.e(TAG, "Found invalid blob for " + ssid);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return allConfigs;
    }

    /**
     * Returns "&fhisv2.1=" + id + delimiter + version from the first fhis_version row; for
     * example, id 7, delimiter ".V" and version 3 give "&fhisv2.1=7.V3". An empty table, a null
     * cursor or an exception leaves the defaults, giving "&fhisv2.1=0.V0", although columns read
     * before an exception are kept.
     */
    public String getVersion() {
        StringBuilder  query  = new StringBuilder("select * from ");
        query.append("fhis_version");
        Cursor cursor = null;
        int blob_id = 0;
        int version = 0;
        String delimiter = ".V";
        synchronized (mSyncObj) {
            try {
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                cursor = db.rawQuery(query.toString(), null);
                if (cursor == null) {
                    return HTTP_PARAM_FHISDB_V2 + blob_id + delimiter + version;
                }
                if (!cursor.moveToFirst()) {
                } else {
                    blob_id = cursor.getInt(cursor.getColumnIndex("id"));
                    delimiter = cursor.getString(cursor.getColumnIndex("delimiter"));
                    version = cursor.getInt(cursor.getColumnIndex("version"));
                }
                cursor.close();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        return HTTP_PARAM_FHISDB_V2 + blob_id + delimiter + version;
    }

}
