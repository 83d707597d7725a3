/*
 * Answers power-state questions about the device: whether it is dozing, whether it is interactive,
 * whether battery saver is on, and a combined standby check. isDozing relies on
 * isLightDeviceIdleMode for the light idle case, and isStandByMode joins an API level test,
 * NetworkUtils.areNetworkRequestsBlocked and isInteractive. None of the methods keep state, and
 * most return false when the running API level lacks the needed call.
 */
package com.sollevel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sollevel.net.http.NetworkUtils;

import java.lang.reflect.Method;

public class DozeUtil {

    private static final String TAG = "iPass.DozeUtil";
    public static boolean isDozing(Context context) {
        boolean dozing = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // An app exempt from battery optimizations is reported as not dozing even while the
            // device is idle, because this check comes before the idle checks.
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Log.i(TAG, "DOZE: Ignoring battery optimizations");
            } else if (pm.isDeviceIdleMode()) {
                Log.i(TAG, "DOZE: In deep idle mode");
                dozing = true;
            } else if (isLightDeviceIdleMode(pm)) {
                Log.i(TAG, "DOZE: In light idle mode");
                dozing = true;
            } else {
                Log.i(TAG, "DOZE: Not in idle mode");
            }
        }

        return dozing;
    }

    public static boolean isInteractive(Context context) {
        boolean interactive = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Before Lollipop, screen-on is used as the available signal for interactivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (pm.isInteractive()) {
                    Log.i(TAG, "Device is interactive");
                    interactive = true;
                }
            } else {
                if (pm.isScreenOn()) {
                    Log.i(TAG, "Screen is on");
                    interactive = true;
                }
            }
        }

        return interactive;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isLightDeviceIdleMode(PowerManager powerManager) {
        boolean lightIdleMode = false;
        // Check only from 7.0 on, through reflection
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                // The method is looked up by name at run time; any failure, including a missing
                // method, is logged and treated as not being in light idle.
                Method idleModeMethod = powerManager.getClass().getMethod("isLightDeviceIdleMode");
                lightIdleMode = (Boolean) idleModeMethod.invoke(powerManager);
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to get light idle mode: " + e.toString());
            }
        }

        return lightIdleMode;
    }

    public static boolean isPowerSavingModeEnabled(Context context) {
        boolean isPowerSavingModeEnabled = false;

        // A null context or a missing PowerManager yields false instead of throwing.
        if (context != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm != null
                    && pm.isPowerSaveMode()) {
                isPowerSavingModeEnabled = true;
            }
        }

        return isPowerSavingModeEnabled;
    }


    /**
     * Standby is reported only when all three hold: API 23 or higher, network requests blocked,
     * and the device interactive.
     */
    public static boolean isStandByMode(Context context) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NetworkUtils.areNetworkRequestsBlocked(context) && isInteractive(context);}



}
