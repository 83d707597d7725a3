/*
 * Receives battery-changed and power-save-mode broadcasts and republishes them as
 * OMBatteryStatusEvent through the inherited broadcastEvent. In repeating mode battery updates are
 * forwarded at most once per thirty minutes, measured in elapsed realtime so clock changes do not
 * matter. In mono mode the first battery update is forwarded and the receiver unregisters itself
 * from the application context. Power-save changes are forwarded every time and carry only the
 * power-save flag.
 */
package com.sollevel.osplugin.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.osplugin.OSEventReceiver;
import com.sollevel.util.Log;

public class OSBatteryReceiver extends OSEventReceiver {
    private static final String TAG = "OM.OSBatteryReceiver";
    /**
     * Elapsed realtime of the last forwarded battery update; 0 means none has been forwarded yet,
     * which lets the first one through.
     */
    private long mElapsedBatteryMonitor = 0L;
    private final static int INTERVAL_THIRTY_MINUTES_MILLIS = 30*60*1000;

    /**
     * When true, one battery update is delivered and the receiver then removes itself.
     */
    private boolean mIsMonoUpdate = false;
    
    public OSBatteryReceiver(boolean mono) {
        mIsMonoUpdate = mono;
    }

    private void broadcastBatteryStatusEvent(boolean isCharging) {
        OMBatteryStatusEvent batteryStatusEvent = new OMBatteryStatusEvent(isCharging);
        broadcastEvent(batteryStatusEvent);
    }

    private void broadcastBatteryStatusEvent(boolean isCharging,
            float percent, int chargeStatus, int chargePlug, int voltage, int temperature) {
        OMBatteryStatusEvent batteryStatusEvent = new OMBatteryStatusEvent(isCharging,
                percent, chargeStatus, chargePlug, voltage, temperature);
        broadcastEvent(batteryStatusEvent);
    }
    
    private void onBatteryChanged(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging as well.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                             status == BatteryManager.BATTERY_STATUS_FULL;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level scaled to a percentage: level 150 with scale 200 gives 75.0.
        float percent = 100 * ((float) level / (float) scale);

        Log.v(TAG, "battery percent: " + percent + " isCharging: " + isCharging + " status: " + status);
        int voltageLevel = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        Log.v(TAG, "voltage Level: " + voltageLevel + " temperature: " + temperature);
        broadcastBatteryStatusEvent(isCharging, percent,
                status, plugged, voltageLevel, temperature);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handling runs before any action is examined.
        super.onReceive(context, intent);
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                long elapsedNow = SystemClock.elapsedRealtime();
                long lastReceived = mElapsedBatteryMonitor;

                // Throttle example: last forward at 10,000 ms and now 1,809,999 ms gives
                // 1,799,999, under 1,800,000, so the update is dropped.
                if (mIsMonoUpdate || lastReceived == 0
                        || elapsedNow - lastReceived >= INTERVAL_THIRTY_MINUTES_MILLIS) {
                	if (mIsMonoUpdate) {
	                    try {
	                        // Unregistering happens before forwarding; if it fails the error is
	                        // logged and the update is still forwarded.
	                        context.getApplicationContext().unregisterReceiver(this);
	                    } catch (Exception e) {
	                        Log.e(TAG, e.getMessage());
	                    }
                	}

                    onBatteryChanged(intent);
                    // Stamped after forwarding, so the next thirty-minute window starts from here.
                    mElapsedBatteryMonitor = SystemClock.elapsedRealtime();
                } 
            } else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // Only the power-save state is sent; battery level fields are absent from this
                // event.
                broadcastBatteryStatusEvent(pm.isPowerSaveMode());
            }
        }
    }
}
