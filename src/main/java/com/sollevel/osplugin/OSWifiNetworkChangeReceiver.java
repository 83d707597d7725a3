/*
 * Turns the system's Wi-Fi network-state broadcast into an OMWiFiNetworkChangedEvent, which is
 * sent through broadcastEvent from OSEventReceiver. onReceive checks the action and then picks one
 * of two overloads by SDK level. Below API 28 the BSSID comes from the intent extra and the event
 * carries the NetworkInfo. From API 28 on, the BSSID comes from the WifiManager's current
 * connection info and the event carries that WifiInfo. Both overloads map the NetworkInfo's coarse
 * and detailed states through OSUtil before building the event.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

public class OSWifiNetworkChangeReceiver extends OSEventReceiver
{
    private static String TAG = "OM.OSWifiNetworkChangeReceiver";

    private void onNetworkStateChange(Intent intent) {
        if (intent == null)
            return;

        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                WifiManager.EXTRA_NETWORK_INFO);

        String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
        Log.i(TAG, "onNetworkStateChange: ", networkInfo.toString(), "BSSID: ", bssid);

        EnumWifiNetworkState networkState = OSUtil.getNetworkState(networkInfo.getState());
        EnumWifiNetworkDetailedState detailedState = OSUtil.getDetailedNetworkState(networkInfo.getDetailedState());
        broadcastEvent(new OMWiFiNetworkChangedEvent(bssid, networkState,
                detailedState, networkInfo));
    }

    /**
     * Used on API 28 and above: the BSSID is taken from the current connection info
     * instead of the intent, and the event carries that connection info.
     * @param wifiInfo current connection info, may be null
     */
    private void onNetworkStateChange(Intent intent, WifiInfo wifiInfo) {
        if (intent == null)
            return;

        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                WifiManager.EXTRA_NETWORK_INFO);

        // Starts as an empty string so the event still gets a BSSID when no connection info is
        // available; in that case nothing is logged either.
        String bssid = "";
        if (wifiInfo != null) {
            bssid = wifiInfo.getBSSID();
            Log.i(TAG, "onNetworkStateChange: ", wifiInfo.toString(), "BSSID: ", bssid);
        }

        EnumWifiNetworkState networkState = OSUtil.getNetworkState(networkInfo.getState());
        EnumWifiNetworkDetailedState detailedState = OSUtil.getDetailedNetworkState(networkInfo.getDetailedState());
        broadcastEvent(new OMWiFiNetworkChangedEvent(bssid, networkState, detailedState, wifiInfo));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class sees every intent, whatever its action, before the action check below.
        super.onReceive(context, intent);
        
        if (intent != null) {    
             if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                 // On API 28 (P) and later the BSSID is read from the WifiManager rather than the
                 // intent. If the service lookup returns null, no event is sent for this
                 // broadcast.
                 if (DeviceInfo.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.P) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        onNetworkStateChange(intent, wifiManager.getConnectionInfo());
                    }
                 } else {
                     onNetworkStateChange(intent);
                 }
            }
        }
    }
}
