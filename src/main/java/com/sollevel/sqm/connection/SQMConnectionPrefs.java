/*
 * Holds at most one pending SQM stop record, stored as a string under a single key in private
 * shared preferences. The helper saves it when a session opens and on each counter tick, and
 * clears it once the final stop record is written. Each change is written synchronously by commit,
 * and a read returns null when nothing is saved.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the pending SQM stop record.
 */
class SQMConnectionPrefs {
    private static final String TAG = "SMC.SQMConnectionPrefs";

    private static final String SQM_PREFS = "sqm_prefs";
    private static final String SQM_STOP_RECORD = "stop_record";

    static void clearSQMStopRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SQM_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SQM_STOP_RECORD);
        editor.commit();
    }

    static String getSQMStopRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SQM_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return null;

        return prefs.getString(SQM_STOP_RECORD, null);
    }

    static void saveSQMStopRecord(String stopRecord, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SQM_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SQM_STOP_RECORD, stopRecord);
        editor.commit();
    }
}
