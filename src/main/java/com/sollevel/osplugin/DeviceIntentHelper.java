/*
 * Builds the IntentFilter for each device-level broadcast (battery and power-save mode,
 * connectivity, locale, location providers, screen on/off, shutdown, user switch) and passes it,
 * with the caller's receiver, to the shared registration in IntentHelper. Every register method
 * first asks IntentHelper whether that receiver object is already recorded, and if so it logs and
 * returns, so a second call with the same receiver registers nothing. One shared instance is
 * handed out by getInstance, and it keeps no state of its own: the registration record lives in
 * IntentHelper's static map.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.sollevel.osplugin.battery.OSBatteryReceiver;
import com.sollevel.osplugin.location.OSLocationProviderChangedReceiver;
import com.sollevel.util.Log;

/**
 * Helper class to register for intent filters that deal with Device, instead of simple wifi
 */
@SuppressWarnings("PMD.AvoidUsingShortType")
class DeviceIntentHelper extends IntentHelper {

    private static String TAG = "OM.DeviceIntentHelper";

    private static DeviceIntentHelper mDeviceHelper = null;
    
    /**
     * Accessor for singleton DeviceIntentHelper
     * @return the DeviceIntentHelper instance
     */
    public static DeviceIntentHelper getInstance() {
    	// The instance is created on the first call and reused after that; the null check has no
    	// locking.
    	if(mDeviceHelper == null) {
    		mDeviceHelper = new DeviceIntentHelper();
    	}
    	return mDeviceHelper;
    }
    
    /**
     * Constructor for singleton pattern
     */
    private DeviceIntentHelper() {
    }
    
	/**
	 * One filter carries both the battery and power-save actions, so this one receiver sees both
	 * and has to tell them apart by the intent's action.
	 */
	void registerBatteryIntentReceiver(Context context, OSBatteryReceiver broadcastReceiver) {
		if (isRegistered(broadcastReceiver)) {
			Log.i(TAG, "Battery intent already registered");
			return;
		}

		IntentFilter filter = new IntentFilter();
		// Because ACTION_BATTERY_CHANGED is sticky, registration delivers the last battery intent
		// to the receiver straight away, so battery state is known without waiting for a change.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED); // Sticky
		filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED); 
		registerReceiver(context, broadcastReceiver, filter);
	}

    /**
     * The duplicate check uses the receiver object's identity in IntentHelper's map, so a new
     * OSConnectionReceiver instance would be registered alongside the old one.
     */
    void registerConnectivityIntent(Context context, OSConnectionReceiver broadcastReceiver) {
        if(isRegistered(broadcastReceiver)) {
            Log.i(TAG, "screen intent already registered");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(context, broadcastReceiver, filter);
    }

    void registerLocaleIntent(Context context, OSLocaleChangeReceiver broadcastReceiver) {
        if(isRegistered(broadcastReceiver)) {
            Log.i(TAG, "locale intent already registered");
            return;
        }
        // Putting the action in the constructor gives the same filter as calling addAction on an
        // empty filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(context, broadcastReceiver, filter);
    }

    void registerLocationProviderChangedReceiver(Context context, OSLocationProviderChangedReceiver broadcastReceiver) {
    	if (isRegistered(broadcastReceiver)) {
    		Log.i(TAG, "Location Provider intent already registered");
    		return;
    	}

    	IntentFilter filter = new IntentFilter();
    	filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    	registerReceiver(context, broadcastReceiver, filter);
    }


    void registerScreenIntent(Context context, OSScreenEventReceiver broadcastReceiver) {
        if(isRegistered(broadcastReceiver)) {
            Log.i(TAG, "screen intent already registered");
            return;
        }

        // Screen on and screen off share one receiver and one filter, so a single registration
        // covers both transitions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(context, broadcastReceiver, filter);
    }

    void registerShutdownIntent(Context context, OSShutdownReceiver broadcastReceiver) {
        if(isRegistered(broadcastReceiver)) {
            Log.i(TAG, "shutdown intent already registered");
            return;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(context, broadcastReceiver, filter);
    }

    void registerUserIntentReceiver(Context context, OSUserSwitchReceiver broadcastReceiver) {
        if(isRegistered(broadcastReceiver)) {
            Log.i(TAG, "user intent already registered");
            return;
        }
        // The background and foreground user actions go to the same receiver, which tells a switch
        // away from a switch back by the action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(context, broadcastReceiver, filter);
    }

}
