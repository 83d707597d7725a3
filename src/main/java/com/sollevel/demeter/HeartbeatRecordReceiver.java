/*
 * On each broadcast it ignores the intent's contents and posts two events through the shared
 * EventCenter: first a forced location request, then a heartbeat record event.
 */
package com.sollevel.demeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.util.Log;

/**
 * Receiver that requests a forced location update and broadcasts a heartbeat record event.
 */

public class HeartbeatRecordReceiver extends BroadcastReceiver
{
	private static String TAG = "HeartbeatRecordService";

	private void broadcastHeartBeatRecordEvent()
	{
        OMHeartBeatRecordEvent hbEvent = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(hbEvent);
	}

	private void requestLocationUpdate()
	{
		OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
		// The force flag is set on the event object before it is broadcast, so listeners receive
		// it already marked.
		event.setForceUpdate(true);
		EventCenter.getInstance().broadcast(event);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
        Log.i(TAG, "onReceive..");
		requestLocationUpdate();
		broadcastHeartBeatRecordEvent();
	}
}
