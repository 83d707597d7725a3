/*
 * Forwards Wi-Fi signal-strength broadcasts as OMWiFiRssiEvent. onReceive filters for the
 * RSSI-changed action, and onRssiChange reads the new RSSI from the intent and sends it through
 * broadcastEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.util.Log;

class OSWifiRssiReceiver extends OSEventReceiver
{
    /** Default signal level */
    private static final int DEFAULT_SIGNAL_LEVEL = -65;

    private void onRssiChange(Intent intent) {
        if (intent == null)
            return;

        int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, DEFAULT_SIGNAL_LEVEL);
        Log.d("OM.OSEventReceiver", "onRssiChange: " + rssi);
        broadcastEvent(new OMWiFiRssiEvent(rssi));

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        
        if (intent != null) {    
             if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                 onRssiChange(intent);
            }
        }
    }
}
