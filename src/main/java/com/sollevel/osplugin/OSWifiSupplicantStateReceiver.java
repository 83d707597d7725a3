/*
 * Converts supplicant-state broadcasts into OMWiFiSupplicantStateEvent. The platform
 * SupplicantState from the intent is mapped through OSUtil to EnumSupplicantState and sent
 * together with the supplicant error code.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.util.Log;

class OSWifiSupplicantStateReceiver extends OSEventReceiver
{
    private void onSupplicantStateChange(Intent intent) {
        if (intent == null)
            return;

        SupplicantState supplicantState = (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        // An intent without the new-state extra produces no event.
        if (supplicantState == null)
            return;

        Log.i("OM.OSEventReceiver", "onSupplicantStateChange: ", supplicantState.toString());
        // -1 is passed on when the intent carries no supplicant error extra.
        int authError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
        EnumSupplicantState  smcSupplicantState = OSUtil.getSupplicantState(supplicantState);

        broadcastEvent(new OMWiFiSupplicantStateEvent(authError, smcSupplicantState));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent != null) {
            String action  = intent.getAction();
            // Checking the action for null first avoids a NullPointerException on an intent that
            // has no action.
            if (action != null && action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                onSupplicantStateChange(intent);
            }
        }
    }
}
