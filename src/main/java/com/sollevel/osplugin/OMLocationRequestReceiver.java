/*
 * Listens for OMLocationRequestEvent and turns each one into a location registration on the
 * LocationHelper instance, applying the event's intervals and displacement before registering.
 */
package com.sollevel.osplugin;

import android.content.Context;

import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;

/**
 * Receives OMLocationRequestEvent and asks LocationHelper for a location with the settings the
 * event carries.
 */
class OMLocationRequestReceiver extends OMEventReceiver<OMLocationRequestEvent> {
	private static String TAG = "OM.OMLocationRequestReceiver";

	private Context mContext;

	OMLocationRequestReceiver(Context context) {
		mContext = context;
	}

	@Override
	public void onEvent(OMLocationRequestEvent event) {
		// A null event is dropped here and never reaches the helper.
		if (event == null) {
			return;
		}
		Log.i(TAG, "location requested, mono: ", event.isMonoUpate(), " force: ", event.isForceUpdate());
		LocationHelper locationHelper = LocationHelper.getInstance(mContext);
		// The settings go in before register, the call that starts the request, so the request is
		// made with this event's values.
		locationHelper.setFastestInterval(event.getFastestInterval());
		locationHelper.setInterval(event.getInterval());
		locationHelper.setSmallestDisplacement(event.getDisplacement());
		locationHelper.register(event.isMonoUpate(), event.isForceUpdate());
	}
}
