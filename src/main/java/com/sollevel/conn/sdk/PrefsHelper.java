package com.sollevel.conn.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * This is a basic wrapper around Android's default preferences.  It provides
 * helper methods for saving/reading values in the preferences.
 */
public class PrefsHelper {
    /**
     * The basic logging tag.
     */
    private static final String TAG = "PrefsHelper";

    /**
     * Internally we'll use the Android default shared preference.
     */
    private SharedPreferences mSp;

    /**
     * The editor we'll be dealing with.
     */
    private SharedPreferences.Editor mSpEdit;

    /**
     * Name of the preferences bundle we'll use for the read/edit
     */
    private String mBundle;

    /**
     * Constructor.
     * @param context the Android application context
     * @param bundle  the bundle name to use
     */
    public PrefsHelper(Context context, String bundle) {
        // Opens the bundle with an editor, so writes are allowed.
        this(context, bundle, false);
    }

    /**
     * Constructor.
     * @param context  the Android application context
     * @param bundle   the bundle name to use
     * @param readOnly indicates if the prefs will be used in read-only mode
     */
    public PrefsHelper(Context context, String bundle, boolean readOnly) {
        // Read-only instances have no editor, so put, putStringSet, remove, apply and commit may
        // only be called when readOnly was false. The editor is created once here, and all later
        // writes on this instance go through it.
        mBundle = bundle;

        // MODE_PRIVATE limits the file to this app's user id.
        mSp = context.getSharedPreferences(bundle, Context.MODE_PRIVATE);

        if (readOnly) {
            mSpEdit = null;
        } else {
            mSpEdit = mSp.edit();
        }
    }

    /**
     * An async commit of the previously edited values.
     */
    public void apply() {
        // Writes edits made with commitNow false. Returns at once; the disk write happens in the
        // background.
        mSpEdit.apply();
    }

    /**
     * A synchronous commit of the previously edited values.
     */
    public void commit() {
        // Blocks until the edits are written. Every put and remove overload without commitNow
        // calls this on each write.
        mSpEdit.commit();
    }

    /**
     * Checks if there is a preference with the provided key.
     * @param key the preference key
     * @return true if the key exists, else false.
     */
    public boolean contains(String key) {
        return mSp.contains(key);
    }

    /**
     * Gets the double value of the preference based on the provided key.
     * The value is stored as the raw bits of a long.
     * @param key          the preference key
     * @param defaultValue the value to use if a preference could not be read.
     * @return The preference value if it exists, or defValue.  Throws
     * ClassCastException if there is a preference with this name that is
     * not a long.
     */
    public double get(String key, double defaultValue) {
        // Shares storage with the long getter: the key holds a long made of the double's raw bits.
        // For example, 1.0 is stored as 4607182418800017408 (0x3FF0000000000000). Reading such a
        // key with get(key, long) returns the bits, and a value stored by put(key, long) is
        // reinterpreted here as a double.
        return Double.longBitsToDouble(get(key, Double.doubleToRawLongBits(defaultValue)));
    }

    /**
     * Gets the float value of the preference based on the provided key.
     * @param key          the preference key
     * @param defaultValue the value to use if a preference could not be read.
     * @return The preference value if it exists, or defValue.  Throws
     * ClassCastException if there is a preference with this name that is
     * not a float.
     */
    public float get(String key, float defaultValue) {
        return mSp.getFloat(key, defaultValue);
    }

    /**
     * Gets the integer value of the preference based on the provided key.
     * @param key          the preference key
     * @param defaultValue the value to use if a preference could not be read.
     * @return The preference value if it exists, or defValue.  Throws
     * ClassCastException if there is a preference with this name that is
     * not an Integer.
     */
    public int get(String key, int defaultValue) {
        return mSp.getInt(key, defaultValue);
    }

    /**
     * Gets the long value of the preference based on the provided key.
     * @param key          the preference key
     * @param defaultValue the value to use if a preference could not be read.
     * @return The preference value if it exists, or defValue.  Throws
     * ClassCastException if there is a preference with this name that is
     * not a Long.
     */
    public long get(String key, long defaultValue) {
        return mSp.getLong(key, defaultValue);
    }

    /**
     * Gets the String value of the preference based on the provided key.
     * @param key          the preference key
     * @param defaultValue the value to use if a preference could not be read.
     * @return The preference value if it exists, or defValue.  Throws
     * ClassCastException if there is a preference with this name that is
     * not a String.
     */
    public String get(String key, String defaultValue) {
        return mSp.getString(key, defaultValue);
    }

    /**
     * Gets the boolean value of the preference based on the provided key.
     * @param key          the preference key
     * @param defaultValue the value to use if a preference could not be read.
     * @return The preference value if it exists, or defValue.  Throws
     * ClassCastException if there is a preference with this name that is
     * not a boolean.
     */
    public boolean get(String key, boolean defaultValue) {
        return mSp.getBoolean(key, defaultValue);
    }

    /**
     * Gets the bundle name.
     * @return the name of the preference bundle being used.
     */
    public String getBundle() {
        return mBundle;
    }

    /**
     * Gets a set of string objects.
     * @param key the key of the preference to read.
     * @param defaultValue value to return if this preference does not exist.
     * @return Returns the values of the preference, or defaultValue if the preference does not exist.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The returned set must not be modified; copy it before making changes.
        return mSp.getStringSet(key, defaultValue);
    }

    /**
     * Puts a double value for the preference and commits it.
     * @param key   the preference key
     * @param value the value to set
     */
    public void put(String key, double value) {
        // Commits at once. The double is stored through put(key, long, commitNow), so read it back
        // only with get(key, double).
        put(key, value, true);
    }

    /**
     * Puts a double value for the preference, stored as the raw bits of a long.
     * @param key   the preference key
     * @param value the value to set
     * @param commitNow commit immediately
     */
    public void put(String key, double value, boolean commitNow) {
        put(key, Double.doubleToRawLongBits(value), commitNow);
    }

    /**
     * Puts a float value for the preference and commits it.
     * @param key   the preference key
     * @param value the value to set
     */
    public void put(String key, float value) {
        put(key, value, true);
    }

    /**
     * Puts a float value for the preference.
     * @param key   the preference key
     * @param value the value to set
     * @param commitNow commit immediately
     */
    public void put(String key, float value, boolean commitNow) {
        // Stored as a float, so read it with get(key, float). The double getter expects a long and
        // would throw.
        mSpEdit.putFloat(key, value);
        if (commitNow) { commit(); }
    }

    /**
     * Puts an integer value for the preference and commits it.
     * @param key   the preference key
     * @param value the value to set
     */
    public void put(String key, int value) {
        // The overload is chosen by the argument's static type: put(k, 5) stores an int and put(k,
        // 5L) stores a long. Reading with the other type throws ClassCastException, so the writer
        // and reader must agree.
        put(key, value, true);
    }

    /**
     * Puts an integer value for the preference.
     * @param key   the preference key
     * @param value the value to set
     * @param commitNow commit immediately
     */
    public void put(String key, int value, boolean commitNow) {
        mSpEdit.putInt(key, value);
        if (commitNow) { commit(); }
    }


    /**
     * Puts a long value for the preference and commits it.
     * @param key   the preference key
     * @param value the value to set
     */
    public void put(String key, long value) {
        put(key, value, true);
    }

    /**
     * Puts an long value for the preference.
     * @param key   the preference key
     * @param value the value to set
     * @param commitNow commit immediately
     */
    public void put(String key, long value, boolean commitNow) {
        mSpEdit.putLong(key, value);
        if (commitNow) { commit(); }
    }

    /**
     * Puts a String value for the preference and commits it.
     * @param key   the preference key
     * @param value the value to set
     */
    public void put(String key, String value) {
        put(key, value, true);
    }

    /**
     * Puts a String value for the preference.
     * @param key   the preference key
     * @param value the value to set
     * @param commitNow commit immediately
     */
    public void put(String key, String value, boolean commitNow) {
        mSpEdit.putString(key, value);
        if (commitNow) { commit(); }
    }

    /**
     * Puts a boolean value for the preference and commits it.
     * @param key   the preference key
     * @param value the value to set
     */
    public void put(String key, boolean value) {
        put(key, value, true);
    }

    /**
     * Puts a boolean for the preference.
     * @param key   the preference key
     * @param value the value to set
     * @param commitNow commit immediately
     */
    public void put(String key, boolean value, boolean commitNow) {
        mSpEdit.putBoolean(key, value);
        if (commitNow) { commit(); }
    }

    /**
     * Sets a set of String values for the preference and commits it.
     * @param key    the preference key
     * @param values Set of String values to put
     */
    public void putStringSet(String key, Set<String> values) {
        putStringSet(key, values, true);
    }

    /**
     * Sets a set of String values for the preference.
     * @param key       the preference key
     * @param values    Set of String values to put
     * @param commitNow commit immediately
     */
    public void putStringSet(String key, Set<String> values, boolean commitNow) {
        mSpEdit.putStringSet(key, values);
        if (commitNow) {
            commit();
        }
    }

    /**
     * Removes the provided preference and commits it.
     * @param key the key to remove.
     */
    public void remove(String key) {
        remove(key, true);
    }

    /**
     * Removes the provided preference.
     * @param key       the key to remove.
     * @param commitNow commit immediately
     */
    public void remove(String key, boolean commitNow) {
        // With commitNow false, the removal stays pending on this editor. Reads, and other
        // PrefsHelper instances on the same bundle, do not see it until apply or commit.
        mSpEdit.remove(key);
        if (commitNow) { commit(); }
    }
}
