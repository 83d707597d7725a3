/*
 * Reports whether write access to external storage still needs requesting, which is true when
 * WifiUtils.hasPermission finds it not granted.
 */
package com.weldezo.utils;

import android.content.Context;

public class StoragePermissions {

    public static boolean permissionNeeded(Context context) {
        boolean permissionRequired = false;
        if (!WifiUtils.hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionRequired = true;
        }
        return permissionRequired;
    }
}
