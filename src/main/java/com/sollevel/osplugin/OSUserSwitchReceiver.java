package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.util.Log;

/*
 *  Receives user switches from Android OS. While another user is in the foreground the wifi
 *  intents are unregistered; they are registered again when this user comes back.
 */
class OSUserSwitchReceiver extends OSEventReceiver {
	private static String TAG = "OM.OSUserSwitchReceiver";

	private boolean mWifiIntentsPaused = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		Initializer initializer = Initializer.getInstance(context);
		if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
			Log.i(TAG, "user switched to background");
			if (initializer.areWifiIntentsRegistered()) {
				initializer.unregisterWifiIntents();
				mWifiIntentsPaused = true;
			}
		} else if (action.equals(Intent.ACTION_USER_FOREGROUND)) {
			Log.i(TAG, "user switched to foreground");
			if (mWifiIntentsPaused) {
				initializer.registerWifiIntents();
				mWifiIntentsPaused = false;
			}
		}
	}
}
