/*
 * Stands in for com.devicescape.hotspot.core.SSID of the Devicescape hotspot SDK (not served):
 * a network name with the BSSID it was seen on.
 */
package com.devicescape.hotspot.core;

import android.net.wifi.WifiInfo;

import java.nio.charset.StandardCharsets;

public class SSID {
    private final String mName;
    private final String mBssid;

    public SSID(String name) {
        mName = stripQuotes(name);
        mBssid = null;
    }

    public SSID(WifiInfo info) {
        mName = stripQuotes(info.getSSID());
        mBssid = CoreUtils.stripBssid(info.getBSSID());
    }

    private static String stripQuotes(String name) {
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    public String getBssid() {
        return mBssid;
    }

    public byte[] getBytes() {
        return mName == null ? new byte[0] : mName.getBytes(StandardCharsets.UTF_8);
    }

    public String getString() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
