package com.sollevel.osplugin.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.sollevel.osplugin.OSEventReceiver;
import com.sollevel.util.Log;

/*
 *  Receives location provider changes from Android OS. When a provider has been turned on, a
 *  fresh location is asked for.
 */
public class OSLocationProviderChangedReceiver extends OSEventReceiver {
	private static String TAG = "OM.OSLocationProviderChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
			boolean enabled = LocationUtil.isAnyProviderEnabled(context);
			Log.i(TAG, "location provider changed, enabled: ", enabled);
			if (enabled) {
				LocationHelper.getInstance(context).register(true, true);
			}
		}
	}
}
