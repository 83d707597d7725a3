package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMShutdownEvent;

/*
 *  Receives the device shutdown from Android OS and broadcasts it over EventCenter.
 */
class OSShutdownReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			broadcastEvent(new OMShutdownEvent());
		}
	}
}
