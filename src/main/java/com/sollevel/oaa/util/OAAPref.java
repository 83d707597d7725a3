package com.sollevel.oaa.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.data.UserPref;

public class OAAPref {

    private static final String TAG = "SMC.OAAPref";
    private static final String OAA_PREF = "oaa_pref";
    private static final String OAA_RECORD = "oaa_record";
    private static final String OAA_SESSION_START = "oaa_session_start";

    public static void clearOAAPrefs(Context context) {
        SharedPreferences preferences = getPrefs(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(OAA_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Get the stored OAA record
     * @return {@code String} representing the OAA record
     */
    public static String getRecord(Context context) {
        return getPrefs(context).getString(OAA_RECORD, "");
    }

    public static String getSessionStartData(Context context) {
        return getPrefs(context).getString(OAA_SESSION_START, "{}");
    }

    /**
     * Store the OAA record.
     * Note: Store the record only when auto assigned credentials or remember password is enabled
     * @return {@code true} if the record was stored, else {@code false}
     */
    public static boolean setRecord(Context context, String record) {
        UserPref userPref = UserPref.getInstance(context);
        if (userPref.isAutoAssignedCredentials() || userPref.getRememberpwd()) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString(OAA_RECORD, record);
            editor.apply();
            return true;
        }
        return false;
    }

    public static void setSessionStartData(Context context, String record) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(OAA_SESSION_START, record);
        editor.apply();
    }
}
