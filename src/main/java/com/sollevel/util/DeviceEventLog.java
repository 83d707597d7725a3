package com.sollevel.util;

import android.content.Context;

/**
 * Log of device-level events (provisioning and the like), written to the application log
 * under the "device" flow.
 */
public class DeviceEventLog {

    private static final String FLOW = "device";
    private static Context mContext;

    public static void createInstance(Context context) {
        mContext = context;
    }

    public static void log(String tag, Object... msgs) {
        Log.log(Log.INFO, tag, FLOW, msgs);
    }
}
