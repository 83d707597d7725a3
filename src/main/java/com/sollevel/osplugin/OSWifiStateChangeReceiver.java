/*
 * Reports Wi-Fi radio state changes. onReceive accepts only a non-null WIFI_STATE_CHANGED action,
 * and onWiFiStateChange reads the current and previous states as WifiManager int constants and
 * sends both in an OMWiFiStateChangeEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.util.Log;

/**
 *  {@code android.net.wifi.WIFI_STATE_CHANGED} related broadcast
 *  Possible values of wifi state are similar to {@link android.net.wifi.WifiManager}
 */


public class OSWifiStateChangeReceiver extends OSEventReceiver
{
    private static final String TAG = "OM.OSWifiStateChangeReceiver";
    private void onWiFiStateChange(Context context, Intent intent) {
        
        Initializer initializer = Initializer.getInstance(context);   
        // The event is sent only when Initializer.getInstance returns an instance; the instance is
        // not read further here.
        if (intent == null || initializer == null)
            return;

        // Either state falls back to WIFI_STATE_UNKNOWN when its extra is missing, so the event
        // always carries two values.
        int wiFiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        int wiFiPreviousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
    
        Log.i(TAG, "Current State:", Integer.valueOf(wiFiState), "Previous state:", Integer.valueOf(wiFiPreviousState));
        broadcastEvent(new OMWiFiStateChangeEvent(wiFiState, wiFiPreviousState));
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        if (intent != null) {
            String action  = intent.getAction();
            if (action != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                onWiFiStateChange(context, intent);
            }
        }
    }
}
