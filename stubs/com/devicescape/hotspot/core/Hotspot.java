/*
 * Stands in for com.devicescape.hotspot.core.Hotspot, the engine of the Devicescape hotspot SDK
 * (not served; its native core does not load here). It keeps the device's registration data and
 * answers a login as an engine with no hotspot accounts: it broadcasts LOGIN_STARTED and then
 * LOGIN_NO_ACCOUNT for the network, through the local broadcasts the caller listens to.
 */
package com.devicescape.hotspot.core;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Hotspot {

    public static class DeviceIdentifiers {
        public String operatorName;
        public String deviceId;
    }

    public static class CoreConfiguration {
        public int logUploadMode;
        public int maxGreyShade;
    }

    private static final String TAG = "DS.Hotspot";

    private final Context mContext;
    private final String mLicence;
    private final DeviceIdentifiers mDeviceIds;
    private final String mUuid;
    private final List<InetAddress> mDnsServers = new ArrayList<>();
    private final List<String> mAcceptedTC = new ArrayList<>();
    private long mSequence;
    private int mRegistration;

    public Hotspot(Context context, String licence, DeviceIdentifiers deviceIds, CoreConfiguration config,
                   String authServers, boolean testMode) {
        mContext = context;
        mLicence = licence;
        mDeviceIds = deviceIds;
        mUuid = UUID.nameUUIDFromBytes((licence + "|" + deviceIds.deviceId).getBytes()).toString();
    }

    public static void initLogging(Context context) {
    }

    public static void hotspotLog(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public boolean hotspotEasywifiNetworkEnable(int networkId, boolean enable) {
        return true;
    }

    public boolean hotspotSetDnsServers(List<InetAddress> addresses) {
        mDnsServers.clear();
        if (addresses != null) {
            mDnsServers.addAll(addresses);
        }
        return true;
    }

    public synchronized boolean hotspotAcceptTC(byte[] ssid, String bssid) {
        mAcceptedTC.add(new String(ssid) + "|" + bssid);
        return true;
    }

    public String hotspotGetTC(byte[] ssid, String bssid) {
        return null;
    }

    public void hotspotDisconnect(boolean forget) {
    }

    public String hotspotKeyStr() {
        return mDeviceIds.deviceId;
    }

    public synchronized long hotspotGetSequence() {
        return mSequence;
    }

    public String hotspotGetSig() {
        return Integer.toHexString((mLicence + mUuid).hashCode());
    }

    public void hotspotLocationUpdate(double latitude, double longitude, double altitude, float accuracy,
                                      String address, SSID ssid, String extra) {
        hotspotLog(TAG, "location update for " + ssid);
    }

    public synchronized void hotspotSetRegistration(Context context, int registration) {
        mRegistration = registration;
    }

    public void hotspotLogin(WifiInfo info) {
        long sequence;
        synchronized (this) {
            sequence = ++mSequence;
        }
        SSID ssid = new SSID(info);
        broadcast("com.devicescape.hotspot.LOGIN_STARTED", ssid, sequence);
        broadcast("com.devicescape.hotspot.LOGIN_NO_ACCOUNT", ssid, sequence);
    }

    private void broadcast(String action, SSID ssid, long sequence) {
        Intent intent = new Intent(action);
        intent.putExtra("ssid", ssid.getString());
        intent.putExtra("bssid", ssid.getBssid());
        intent.putExtra("sequence", sequence);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void hotspotUploadLogs() {
    }

    public String hotspotUuid() {
        return mUuid;
    }
}
