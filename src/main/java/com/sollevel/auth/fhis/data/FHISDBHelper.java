/*
 * Looks up the FHIS configuration for an SSID in fhis.sqlite and parses its JSON into an FhisData.
 * getFhisData picks the fhis_config row for the SSID with the highest level not above
 * CURRENT_FHIS_LEVEL. It passes that row's config text through retrieveFhisData and
 * parseFHISJsonBlob, then attaches the raw text to the result. getVersion reports the data version
 * as an HTTP query fragment. Both queries run while holding this class's own mSyncObj, and callers
 * share one instance from getInstance.
 */
package com.sollevel.auth.fhis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sollevel.jsonlog.connection.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FHISDBHelper
{
    private final static int DATABASE_VERSION = 1;
    public final static String DATABASE_NAME = "fhis.sqlite";
    private static final String TAG = "SMC.FHISDBHelper";
    /**
     * Upper bound for the level column in getFhisData; rows with a higher level are never chosen.
     */
    private static final int CURRENT_FHIS_LEVEL = 2;
    private static FHISDBHelper mInstance = null;
    private OpenHelper mOpenHelper;

    private FHISDBHelper(Context context)
    {
        mOpenHelper = new OpenHelper(context);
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
     * Synchronized lazy singleton; the first caller's Context is the one kept.
     */
    public static synchronized FHISDBHelper getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new FHISDBHelper(context);
        }
        return mInstance;
    }

    /**
     * Expects a JSON object with a "footprints" array of {regex, actionid} and an "actions" array
     * of {id, actionType, action, optional response, method, respregex}. A response whose success
     * and failure are both empty makes the whole parse return null. A JSONException, such as a
     * missing required key, is logged and the data filled so far is returned, so a blob without
     * "footprints" yields an empty FhisData.
     */
    private FhisData parseFHISJsonBlob(String data)
    {
        FhisData fhisData = new FhisData();
        JSONObject rootJsonobject;
        try
        {
            rootJsonobject = new JSONObject(data);
            JSONArray browsUrlPatternArray = rootJsonobject.getJSONArray("footprints");
            JSONObject urlPattern;
            if (browsUrlPatternArray != null)
            {
                for (int i = 0; i < browsUrlPatternArray.length(); i++)
                {
                    urlPattern = browsUrlPatternArray.getJSONObject(i);
                    if (urlPattern != null)
                    {
                        // A duplicate regex keeps its first actionid, as FhisData.addRegexData
                        // ignores repeats.
                        fhisData.addRegexData(urlPattern.getString("regex"),
                                urlPattern.getString("actionid"));
                    }
                }
            }
            JSONArray actionsArray = rootJsonobject.getJSONArray("actions");
            if (actionsArray != null)
            {
                for (int i = 0; i < actionsArray.length(); i++)
                {
                    JSONObject action = actionsArray.getJSONObject(i);
                    String actionId = null;
                    FhisAction fhisAction = null;
                    if (action != null)
                    {
                        actionId = action.getString("id");
                        String actionType = action.getString("actionType");
                        String actionString = action.getString("action");
                        FhisActionResponse fhisActionResponse = null;
                        // The response is optional; without it, the action's FhisActionResponse
                        // stays null.
                        JSONObject response = action.optJSONObject("response");
                        if (response != null)
                        {
                            String responseType = response.getString("type");
                            String regex = response.getString("regex");
                            // optString yields "" for a missing key, so the check below treats a
                            // missing success or failure as empty; at least one of them must be
                            // non-empty.
                            String successData = response.optString("success");
                            String failureData = response.optString("failure");
                            if ((successData != null && successData.length() != 0)
                                    || (failureData != null && failureData.length() != 0))
                            {
                                fhisActionResponse = new FhisActionResponse(responseType,
                                        regex, successData, failureData);
                            }
                            else
                            {
                                Log.e(TAG,
                                        "No actionID for both success and failure! Something is wrong with the FHISDB!");
                                return null;
                            }
                        }
                        // A missing method or respregex becomes "".
                        String method = action.optString("method");
                        String respregex = action.optString("respregex");
                        fhisAction = new FhisAction(actionType, actionString, fhisActionResponse,
                                method, respregex);
                    }
                    // An action id repeated later in the array is ignored in favour of the first.
                    fhisData.addActionData(actionId, fhisAction);
                }

            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException:  parseFHISJsonBlob(data = " + data + ")");
        }
        return (fhisData);
    }

    public void close() {
        if (mOpenHelper != null) {
            mOpenHelper.close();
        }
    }

    public static final Object mSyncObj = new Object();
    private static final String HTTP_PARAM_FHISDB_V2 = "&fhisv2=";
    /**
     * Works like FHIS2DBHelper.getVersion but with the prefix "&fhisv2="; for example, id 7,
     * delimiter ".V" and version 3 give "&fhisv2=7.V3". An empty table or a failure gives
     * "&fhisv2=0.V0".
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

    /**
     * Returns null for null input; otherwise it returns whatever parseFHISJsonBlob returns, which
     * may itself be null.
     */
    private FhisData retrieveFhisData(String blobData)
    {
        FhisData fhisData = null;
        if (blobData != null) {
            Log.d(TAG, "blob=" + blobData);
            fhisData = parseFHISJsonBlob(blobData);
        }
        return fhisData;
    }

    /**
     * Returns the parsed data for the best row, or null when no row matches. For example, with
     * rows for the SSID at levels 1, 2 and 3, the bound of 2 excludes level 3, and "level DESC"
     * puts level 2 first, so its config is used. Exceptions are logged as warnings, not thrown.
     */
    public FhisData getFhisData(String ssid)
    {
        FhisData rtn=null;
        synchronized (mSyncObj) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("fhis_config");
                cursor = queryBuilder.query(db, new String [] { "config" }, "ssid = ? AND level <= ?",
                        new String[]{ssid, String.valueOf(CURRENT_FHIS_LEVEL)}, null, null, "level DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String config = cursor.getString(cursor.getColumnIndex("config"));
                        rtn = retrieveFhisData(config);
                        rtn.setRawData(config);
                        Log.d(TAG, "jsFhisData=" + rtn.toString());
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                Log.w(TAG, ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rtn;

    }

}
