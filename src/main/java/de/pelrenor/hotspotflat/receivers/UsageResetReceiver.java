package de.pelrenor.hotspotflat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.util.UsageUtils;

/**
 * The monthly reset alarm: the limit alert may show again in the new period, and the alarm is set
 * for the next reset day.
 */
public class UsageResetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings sharedPrefs = IPassApplication.getSharedPref();
        sharedPrefs.setAlertShown(false);
        UsageUtils.configureResetAlarm(context, sharedPrefs.getResetDayOfMonth());
    }
}
