package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMScreenEvent;

/*
 *  Receives screen on and off from Android OS and broadcasts it over EventCenter.
 */
class OSScreenEventReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			broadcastEvent(new OMScreenEvent(true));
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			broadcastEvent(new OMScreenEvent(false));
		}
	}
}
