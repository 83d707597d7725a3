/*
 * Stands in for com.devicescape.hotspot.core.HotspotSessionReporter of the Devicescape hotspot SDK
 * (not served), which reports the end of a hotspot session to the Devicescape service. There is
 * no such service here, so the end is only logged.
 */
package com.devicescape.hotspot.core;

import android.content.Context;

public class HotspotSessionReporter {
    private final boolean mLoggedOut;

    public HotspotSessionReporter(Context context, boolean loggedOut) {
        mLoggedOut = loggedOut;
    }

    public void sessionEnded() {
        Hotspot.hotspotLog("HotspotSessionReporter", "session ended, logged out = " + mLoggedOut);
    }
}
