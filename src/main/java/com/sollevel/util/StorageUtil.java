/*
 * Returns the absolute path of the app's primary external files directory, or null when no
 * directory is reported or the lookup throws.
 */
package com.sollevel.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

public class StorageUtil {

    private static final String TAG = "SMC.StorageUtil";

    /** get default external storage for the app. */
    public static String getDefaultExternalFilesDir(Context context) {
        try {
            File[] yourAppsExternalDirs = ContextCompat.getExternalFilesDirs(context, null);

            if (yourAppsExternalDirs != null && yourAppsExternalDirs.length > 0) {
                  // An entry can be null when its storage is unavailable. The resulting
                  // NullPointerException is caught below and leads to a null return.
                  return yourAppsExternalDirs[0].getAbsolutePath();
              }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Log.e(TAG, "Default storage path is null. SDCARD possibly mounted");
        return null;
    }
}
