/*
 * Handles scan-results-available broadcasts by fetching the latest scan list from the WifiManager
 * held by Initializer and sending it as an OMWiFiScanResultEvent. On devices that DeviceInfo flags
 * as the faulty Marshmallow release, it also toggles the Wi-Fi intent registrations held by
 * Initializer. An empty list while no location provider is enabled unregisters them and reports a
 * disconnect on the main thread. A non-empty list while they are unregistered registers them
 * again. The scan event is still sent in every non-null case, after any toggle.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.util.List;

class OSWifiScanResultReceiver extends OSEventReceiver
{
    private static String TAG = "SMC.OSWifiScanResultReceiver";

    private void onScanResultsAvailable(final Context context) {
        List<ScanResult> scanResults = Initializer.getInstance(context).getWifiManagerInstance().getScanResults();
        if (scanResults != null) {
            if (DeviceInfo.isFaultyMarshmallowReleaseVersion()) {
                boolean wiFiRegistered = Initializer.getInstance(context).areWifiIntentsRegistered();
                // The wiFiRegistered check means the disconnect event is sent once, not again on
                // every later empty scan.
                if (scanResults.size() == 0 && !LocationUtil.isAnyProviderEnabled(context)
                        && wiFiRegistered) {
                    // no results and no location provider: drop the wifi intents and report a disconnect
                    Initializer.getInstance(context).unregisterWifiIntents();
                    OMWiFiNetworkChangedEvent event = new OMWiFiNetworkChangedEvent("00:00:00:00:00:00", EnumWifiNetworkState.DISCONNECTED,
                                                                                    EnumWifiNetworkDetailedState.LINK_DISCONNECTED, (NetworkInfo) null);

                    // This event goes straight to EventCenter on the main thread, unlike the scan
                    // event, which uses the base class broadcastEvent.
                    EventCenter.getInstance().broadcastOnMainThread(event);
                } else if (scanResults.size() != 0 && !wiFiRegistered) {
                    // results are arriving again: restore the wifi intents
                    Initializer.getInstance(context).registerWifiIntents();
                }
            }
            broadcastEvent(new OMWiFiScanResultEvent(scanResults));
        } else {
            Log.e(TAG, "received null scan list");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent != null) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.i(TAG, "sending scan result");
                onScanResultsAvailable(context);
            }
        }
    }
}
