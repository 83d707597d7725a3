/*
 * Static checks for whether device location is switched on and whether location permission still
 * has to be requested or can no longer be explained.
 */
package com.weldezo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

public class LocationPermissions {

    public static boolean isLocationEnabled(Context context) {
        //Returns false if location is turned off in the device settings
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        // A mode of 0 means location is off; a missing setting also gives false.
        return locationMode != 0;
    }

    /**
     * True only when context is non-null and neither fine nor coarse location is granted; a null
     * context gives false.
     */
    public static boolean permissionNeeded(Context context) {
        boolean permissionRequired = false;
        if (context != null) {
            if (!WifiUtils.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!WifiUtils.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permissionRequired = true;
                }
            }
        }
        return permissionRequired;
    }

    @SuppressLint("NewApi")
    public static boolean permissionsDisabled(Activity activity) {
        // shouldShowRequestPermissionRationale is also false before the first request, so true
        // here does not by itself prove a permanent denial.
        return !activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
