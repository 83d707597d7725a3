package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.Log;

/*
 * DsPref.java
 *
 * This provides shared preferences holding the
 * registration status, UUID and first connection.
 */
public class DsPref
{
    /**
     * Works with two preference files: the "hotspot" bundle used by the static device-id methods,
     * and the singleton's own file.
     */
    private final static String TAG = "DsPref";
    static final String DS_REGISTERED = "devicescape_registered";
    static final String DS_UUID = "devicescape_uuid";
    static final String DS_FIRST_CONNECTION = "first_connection";

    /**
     * The device id lives in this bundle, not in the singleton's file, so clearDsPref never
     * removes it.
     */
    private static final String SETTINGS_BUNDLE  = "hotspot";
    private static final String SETTINGS_DEVICE_ID  = "device-id";
    private static final String SETTINGS_REGISTRATION_STATUS  = "registration-status";

    /**
     * This gets retrieved from shared preference only.
     * This method is static so it can be called without the singleton.
     * @return the stored device id, or null
     */
    public static String getPrefDeviceId(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        String devId = settings.getString(SETTINGS_DEVICE_ID, null);
        return devId;
    }


    public static boolean isValidDeviceId(Context context)
    {
        String devId = getPrefDeviceId(context);
        if (devId == null)
        {
            Log.i(TAG, "device id is null");
            return false;
        }
        // A missing id, or one equal to this value ignoring case, counts as invalid.
        return !devId.equalsIgnoreCase("02:00:00:00:00:00");
    }
    /**
     * Saves the device id into shared preferences.
     * @param context
     * @param devId
     */
    public static void setPrefDeviceId(Context context, String devId)
    {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTINGS_DEVICE_ID, devId);
        // commit writes before returning, so the id is stored once this method ends.
        editor.commit();
    }


    private SharedPreferences mPref;
    private static DsPref sInstance;

    private DsPref(Context context)
    {
        // TAG doubles as the file name. Renaming TAG would switch to a new, empty file and the
        // stored values would no longer be read.
        mPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static synchronized DsPref getInstance(Context context)
    {
        // The context passed on the first call is the one used. Contexts passed on later calls are
        // ignored.
        if (sInstance == null) sInstance = new DsPref(context);
        return sInstance;
    }

    /**
     * Clears all the preference informations
     */
    public void clearDsPref()
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * To check the first time connection
     */
    public boolean isDsFirstConnection()
    {
        // This is true until setFirstConnectionDone is called, and true again after clearDsPref.
        boolean value = mPref.getBoolean(DS_FIRST_CONNECTION, true);
        return value;
    }

    /**
     * Check for devicescape registration status
     */
    public boolean isDsRegistered()
    {
        // This is false when nothing has been stored.
        boolean value = mPref.getBoolean(DS_REGISTERED, false);
        return value;
    }

    /**
     * Set the first time connection
     */
    public void setFirstConnectionDone()
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(DS_FIRST_CONNECTION, false);
        editor.commit();
    }


    /**
     * Set the UUID for devicescape application
     */
    public void setUUID(String uuid)
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(DS_UUID, uuid);
        editor.commit();
    }

    /**
     * Get the UUID that is assigned to the devicescape subscriber
     */
    public String getUuid()
    {
        // Returns "" when no UUID has been stored.
        return mPref.getString(DS_UUID, "");
    }

    public void setDsRegistered(boolean dsRegistered)
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(DS_REGISTERED, dsRegistered);
        editor.commit();
    }
}
