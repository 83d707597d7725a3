/*
 * Reads the supplicant connected flag from the broadcast: onReceive checks the action, then
 * onSupplicantConnectionChange broadcasts an event only when the connection is gone.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.util.Log;

/*
 *  Receives the supplicant connection change from Android OS. A lost supplicant connection is
 *  broadcast over EventCenter as a DISCONNECTED supplicant state.
 */
class OSWifiSupplicantConnectionReceiver extends OSEventReceiver
{
    /**
     * A missing EXTRA_SUPPLICANT_CONNECTED extra defaults to false, so such an intent counts as a
     * lost connection. A true value is only logged; nothing is broadcast.
     */
    private void onSupplicantConnectionChange(Intent intent) {
        boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
        Log.i("OM.OSEventReceiver", "onSupplicantConnectionChange: ", connected);
        if (!connected) {
            broadcastEvent(new OMWiFiSupplicantStateEvent(-1, EnumSupplicantState.DISCONNECTED));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // A null intent, a null action or any other action is ignored after the superclass has
        // seen it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                onSupplicantConnectionChange(intent);
            }
        }
    }
}
