package de.pelrenor.hotspotflat.util;

import android.content.SharedPreferences;

/**
 * One typed value in the shared preferences, read and written under its name. A value that was
 * never stored reads as the default given to the constructor (null when none was given).
 */
public class PreferenceValue<T> {

    private static SharedPreferences preferences;

    private final String name;
    private final T defaultValue;
    private final Class<T> type;

    /**
     * Must run before any value is read or written.
     */
    public static void initialize(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public PreferenceValue(String name, Class<T> type) {
        this(name, null, type);
    }

    public PreferenceValue(String name, T defaultValue, Class<T> type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        if (!preferences.contains(name)) {
            return defaultValue;
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(preferences.getBoolean(name, false));
        } else if (type == Integer.class) {
            return (T) Integer.valueOf(preferences.getInt(name, 0));
        } else if (type == Long.class) {
            return (T) Long.valueOf(preferences.getLong(name, 0L));
        } else if (type == Float.class) {
            return (T) Float.valueOf(preferences.getFloat(name, 0f));
        } else if (type == Double.class) {
            // SharedPreferences has no double, so it is kept as the bits of a long
            return (T) Double.valueOf(Double.longBitsToDouble(preferences.getLong(name, 0L)));
        }
        return (T) preferences.getString(name, null);
    }

    /**
     * A null value removes the entry, so the next read gives the default.
     */
    public void setValue(T value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(name);
        } else if (type == Boolean.class) {
            editor.putBoolean(name, (Boolean) value);
        } else if (type == Integer.class) {
            editor.putInt(name, (Integer) value);
        } else if (type == Long.class) {
            editor.putLong(name, (Long) value);
        } else if (type == Float.class) {
            editor.putFloat(name, (Float) value);
        } else if (type == Double.class) {
            editor.putLong(name, Double.doubleToRawLongBits((Double) value));
        } else {
            editor.putString(name, value.toString());
        }
        editor.apply();
    }

    public void delete() {
        preferences.edit().remove(name).apply();
    }
}
