package com.sollevel.osplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.IEvent;
import com.sollevel.util.Log;

/**
 * Base of the receivers that take broadcasts from Android OS and hand them on over EventCenter.
 */
public abstract class OSEventReceiver extends BroadcastReceiver {
	private static String TAG = "OM.OSEventReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			Log.d(TAG, "received: ", intent.getAction());
		}
	}

	protected void broadcastEvent(IEvent event) {
		EventCenter.getInstance().broadcast(event);
	}
}
