package com.fendatro.smartconnect;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.content.ContextCompat;

/**
 * Tells the usage counters whether the system's network statistics can be read for this app.
 */
public class UsageTracker {

    UsageTracker() {
    }

    /**
     * NetworkStatsManager answers only when the user has granted usage access to the app.
     */
    public boolean hasNetworkStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null)
            return false;
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The subscriber id that mobile statistics are queried with needs READ_PHONE_STATE.
     */
    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
