/*
 * Accepts any broadcast delivered to it and does nothing, since onReceive has an empty body.
 */
package de.pelrenor.hotspotflat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UsageServiceStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
