/*
 * Persists Demeter session, cellular, VPN and speed data as key values in one private
 * SharedPreferences file, with records serialized to JSON strings. List-valued keys are rewritten
 * whole: an add reads the stored array, appends, and writes the full array back, while
 * current-record and scalar keys are simply replaced. Every write uses commit(), which writes to
 * disk before returning. Getters fall back to null, -1, 0 or an empty array when a key is absent,
 * and insert and retrieve let callers store arbitrary long values in the same file.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.demeter.record.CellUsageRecord;
import com.sollevel.demeter.record.SessionRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper class for read/write json data to/from SharedPreference
 */
@SuppressLint("CommitPrefEdits")
class DemeterPrefs {
    private static final String TAG = "OM.DemeterPrefs";
    /**
     * All keys below live in this one file, so clearing one key never touches the others.
     */
    private static final String DEMETER_PREF = "demeter_usage_pref";
    private static final String SESSION_ID = "session_Id";
    private static final String BASE_SESSION_ID = "base_session_Id";
    private static final String SESSION_RECORD = "session_record";
    private static final String CELL_USAGE_RECORDS = "cell_records";
    private static final String VPN_RECORDS = "vpn_records";
    private static final String INACTIVE_SPEED_RECORD = "inactive_speed_record";
    private static final String INACTIVE_CELLULAR_RATING = "inactive_cellular_rating";
    private static final String CURRENT_CELL_RECORD = "last_cell_record";
    private static final String CURRENT_VPN_RECORD = "last_vpn_record";
    private static final String HEARTBEAT_CELL_USAGES_TIMESTAMP = "heartbeat_cell_usages_timestamp";

    /**
     * Example: two stored records plus this one give a three-element array replacing the old
     * string. If the stored array fails to parse, the read returns null and the list restarts with
     * only this record, replacing the unreadable data.
     */
    static void addCellUsageRecord(Context context, CellUsageRecord record) {
        List<CellUsageRecord> cellUsageRecords = getCellUsageRecords(context);
        if (cellUsageRecords == null)
            cellUsageRecords = new ArrayList<>();

        cellUsageRecords.add(record);

        // Convert all cellular usages to a JSON array and save to SharedPreference
        JSONArray jsonArray = new JSONArray();
        for (CellUsageRecord cellUsageRecord : cellUsageRecords) {
            JSONObject jsonObject = cellUsageRecord.getJSONObject();
            // Records that yield no JSON are left out, including the one just added.
            if (jsonObject != null)
                jsonArray.put(jsonObject);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CELL_USAGE_RECORDS, jsonArray.toString());
        // commit() writes synchronously and its success result is not checked.
        editor.commit();
    }

    static void addCellularRating(Context context, int cellularRating) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Overwrites any earlier rating; getCellularRating reads -1 when none is stored.
        editor.putInt(INACTIVE_CELLULAR_RATING, cellularRating);
        editor.commit();
    }

    static void addCurrentCellUsageRecord(Context context, CellUsageRecord cellUsageRecords) {
        // A null record, or one with no JSON form, leaves the stored current record unchanged.
        if (cellUsageRecords == null)
            return;

        JSONObject jsonObject = cellUsageRecords.getJSONObject();
        if (jsonObject == null)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_CELL_RECORD, jsonObject.toString());
        editor.commit();
    }

    static void addHeartBeatCellUsagesTimeStamp(Context context, long heartBeatTimestamp) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(HEARTBEAT_CELL_USAGES_TIMESTAMP, heartBeatTimestamp);
        editor.commit();
    }

    /**
     * Unlike the cell usage list, this replaces the whole stored speed list with the given one
     * rather than appending; a null list leaves storage unchanged and an empty one stores "[]".
     */
    static void addInactiveSpeedRecords(Context context, List<SpeedRecord> speedRecords) {
        // Convert all speed records to a JSON array and save to SharedPreference
        if(speedRecords == null)
            return;

        JSONArray jsonArray = new JSONArray();
        for (SpeedRecord speedRecord : speedRecords) {
            JSONObject jsonObject = speedRecord.getJSONObject();
            if (jsonObject != null)
                jsonArray.put(jsonObject);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(INACTIVE_SPEED_RECORD, jsonArray.toString());
        editor.commit();
    }

    /**
     * Same read-append-rewrite as addCellUsageRecord, with the record before the context and no
     * check for a null JSON form.
     */
    static void addVpnRecord(VpnRecord vpnRecord, Context context) {
        List<VpnRecord> vpnRecords = getVpnRecords(context);
        if (vpnRecords == null) {
            vpnRecords = new ArrayList<>();
        }
        vpnRecords.add(vpnRecord);

        // Convert all VPN usages to a JSON array and save to SharedPreference
        JSONArray jsonArray = new JSONArray();
        for (VpnRecord record : vpnRecords) {
            jsonArray.put(record.getJSONObject());
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(VPN_RECORDS, jsonArray.toString());
        editor.commit();
    }

    /**
     * Clear all cell usage records by removing it from SharedPreference.
     *
     * @param context
     */
    static void clearCellUsageRecords(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF,
                Context.MODE_PRIVATE).edit();
        editor.remove(CELL_USAGE_RECORDS).commit();
    }

    static void clearCurrentCellRecord(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF,
                Context.MODE_PRIVATE).edit();
        editor.remove(CURRENT_CELL_RECORD).commit();
    }

    static void clearCurrentCellularRating(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE).edit();
        editor.remove(INACTIVE_CELLULAR_RATING).commit();
    }

    static void clearCurrentVpnRecord(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE).edit();
        editor.remove(CURRENT_VPN_RECORD).commit();
    }


    static void clearInactiveSpeedRecords(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF,
                Context.MODE_PRIVATE).edit();
        editor.remove(INACTIVE_SPEED_RECORD).commit();
    }

    static void clearPendingSessionID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Each removal is committed on its own, unlike updateCurrentSessionID, which writes both
        // IDs in one commit.
        editor.remove(SESSION_ID).commit();
        editor.remove(BASE_SESSION_ID).commit();
    }

    static void clearPendingSessionRecord(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE).edit();
        editor.remove(SESSION_RECORD).commit();
    }

    static void clearVpnRecords(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE).edit();
        editor.remove(VPN_RECORDS).commit();
    }

    static String getBaseSessionID(Context context) {
        // Null when no ID has been stored or after clearPendingSessionID.
        return context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE).getString(BASE_SESSION_ID, null);
    }

    /**
     * To read cell usage records from SharedPreference.
     *
     * @param context
     * @return list of CellUsageRecord
     */
    static List<CellUsageRecord> getCellUsageRecords(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // A missing key reads as "[]", so absent data yields whatever fromJson builds from an
        // empty array; null comes back only when parsing throws JSONException.
        String recordString = sharedPreferences.getString(CELL_USAGE_RECORDS, "[]");
        try {
            JSONArray jsonArrayField = new JSONArray(recordString);
            return CellUsageRecord.fromJson(jsonArrayField);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    static int getCellularRating(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // -1 is the not-stored value, as after clearCurrentCellularRating.
        return sharedPreferences.getInt(INACTIVE_CELLULAR_RATING, -1);
    }

    static CellUsageRecord getCurrentCellRecord(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        String recordString = sharedPreferences.getString(CURRENT_CELL_RECORD, null);
        // Absent or empty text means there is no current record.
        if (StringUtil.isNullOrEmpty(recordString)) {
            return null;
        }
        return CellUsageRecord.fromJson(recordString);
    }

    static String getCurrentSessionID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        return pref.getString(SESSION_ID, null);
    }

    static VpnRecord getCurrentVpnRecord(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        String recordString = sharedPreferences.getString(CURRENT_VPN_RECORD, null);
        if (StringUtil.isNullOrEmpty(recordString)) {
            return null;
        }
        return VpnRecord.fromJson(recordString);
    }

    static long getHeartBeatCellUsagesTimeStamp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // 0 when no heartbeat timestamp has been stored.
        return sharedPreferences.getLong(HEARTBEAT_CELL_USAGES_TIMESTAMP, 0);
    }

    static List<SpeedRecord> getInActiveSpeedRecords(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // Same fallback as the cell list: absent data parses as an empty array, and null means the
        // stored text failed to parse.
        String recordString = sharedPreferences.getString(INACTIVE_SPEED_RECORD, "[]");
        try {
            JSONArray jsonArrayField = new JSONArray(recordString);
            return SpeedRecord.fromJson(jsonArrayField);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    static SessionRecord getSessionRecord(Context context, List<CellUsageRecord> cellUsageRecords, List<VpnRecord> vpnRecords) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        String sessionRecordString = sharedPreferences.getString(SESSION_RECORD, null);
        // Without a stored record this returns null without parsing; any exception while parsing
        // or rebuilding, not only JSONException, is logged and also yields null.
        if (!StringUtil.isNullOrEmpty(sessionRecordString)) {
            try {
                JSONObject jsonRecord = new JSONObject(sessionRecordString);
                // The passed cell and VPN lists go to the rebuilt record alongside the stored
                // JSON.
                return SessionRecord.fromJson(jsonRecord, cellUsageRecords, vpnRecords);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    static List<VpnRecord> getVpnRecords(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        String recordString = sharedPreferences.getString(VPN_RECORDS, "[]");
        try {
            JSONArray jsonArrayField = new JSONArray(recordString);
            return VpnRecord.fromJson(jsonArrayField);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Shares the file and key space with the fixed keys above, so a caller's key must not match
     * one of them; reading a string-valued key through getLong throws ClassCastException.
     */
    public static void insert(Context context, String key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long retrieve(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // 0 when the key is absent.
        return sharedPreferences.getLong(key, 0);
    }

    static void updateCurrentSessionID(Context context, String sessionID, String baseSessionId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE).edit();
        // Both IDs go in one commit, so they are stored together.
        editor.putString(BASE_SESSION_ID, baseSessionId);
        editor.putString(SESSION_ID, sessionID);
        editor.commit();
    }

    static void updateCurrentVpnRecord(VpnRecord record, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The record must be non-null here, unlike addCurrentCellUsageRecord, which skips null.
        editor.putString(CURRENT_VPN_RECORD, record.getJSONObject().toString());
        editor.commit();
    }

    static void updateSessionRecord(Context context, SessionRecord sessionRecord) {
        SharedPreferences pref = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // sessionRecord must be non-null; its JSON replaces the stored record whole.
        editor.putString(SESSION_RECORD, sessionRecord.getJSONObject().toString());
        editor.commit();
    }

}
