package com.sollevel.conn.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * A static class to read/write preferences for SmartConnectSDK.
 */
public class Policy {
    /**
     * private static final logging tag
     */
    private static final String TAG = "Policy";

    /**
     * set if foreground login notification is enabled
     */
    public static final String KEY_FOREGROUND_LOGIN_NOTIFICATION_ENABLED = "foreground-login-notification-enabled";

    /**
     * set if foreground scan is enabled
     */
    public static final String KEY_FOREGROUND_SCAN_ENABLED = "foreground-scan-enabled";

    /**
     * Shared by all four methods. Each call opens a new PrefsHelper on this file, so nothing is
     * cached between calls.
     */
    private static final String PREFERENCES = "connectpolicy-prefs";

    /**
     * Gets the foreground login enabled value
     *
     * @param context the Android application context
     * @return <code>true</code> if the foreground login notification is enabled, else <code>false</code>.
     */
    public static synchronized boolean getForegroundLoginEnabled(Context context) {
        // All methods here are static synchronized on the Policy class, so reads and writes made
        // through this class never overlap. An absent key reads as true.
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        return prefs.get(KEY_FOREGROUND_LOGIN_NOTIFICATION_ENABLED, true);
    }

    /**
     * Gets the foreground scan enabled value
     *
     * @param context the Android application context
     * @return <code>true</code> if foreground scanning is enabled, else <code>false</code>.
     */
    public static synchronized boolean getForegroundScanEnabled(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        return prefs.get(KEY_FOREGROUND_SCAN_ENABLED, true);
    }

    @TargetApi(Build.VERSION_CODES.R)
    public static synchronized void setForegroundLoginNotificationEnabled(Context context, boolean value) {
        // Commits immediately, so the value is on disk when this returns.
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(KEY_FOREGROUND_LOGIN_NOTIFICATION_ENABLED, value);
    }

    /**
     * Allow foreground scanning.
     * <p>
     * By default this is enabled.
     *
     * @param context the Android application context
     * @param value   <code>true</code> to enable, <code>false</code> to disable
     */
    public static synchronized void setForegroundScanEnabled(Context context, boolean value) {
        // Commits immediately. Until a value is stored, the getter reports true.
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(KEY_FOREGROUND_SCAN_ENABLED, value);
    }
}
