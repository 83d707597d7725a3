/*
 * Wraps Context.registerReceiver and unregisterReceiver for OSEventReceiver objects and records
 * each registered receiver in a static map shared by every helper class, so DeviceIntentHelper can
 * skip registering the same receiver twice. Any sticky intent returned at registration is only
 * logged here; the platform delivers it to the receiver itself.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sollevel.util.Log;

import java.util.HashMap;

/**
 * Intent manager that is used to assist in wrapping Intent and BroadcastReceivers
 */
@SuppressWarnings("PMD.AvoidUsingShortType")
class IntentHelper {
	private static String TAG = "OM.IntentHelper";
	
	// Holds list of receivers thats registered by this class.
	private static HashMap<OSEventReceiver, Boolean> mReceiverList = new HashMap<OSEventReceiver, Boolean> ();
	
	/**
	 * Returns true only for a non-null receiver that has a key in the map. Values are only ever
	 * stored as true, and unregistering removes the key instead of storing false.
	 */
	static boolean isRegistered(OSEventReceiver receiver) {
		if(receiver != null && mReceiverList != null && mReceiverList.containsKey(receiver)){
			return mReceiverList.get(receiver);
		}
		return false;
	}
	
	static void registerReceiver(Context context, OSEventReceiver broadcastReceiver, 
			IntentFilter filter) {
		if (broadcastReceiver == null || filter == null) {
			Log.e(TAG, "invalid parameter");
			return;
		}

		Intent intent = context.registerReceiver(broadcastReceiver, filter);
		// The receiver is recorded only after the platform call returns, so a registerReceiver
		// call that throws leaves the map unchanged.
		mReceiverList.put(broadcastReceiver, true);		
		if (intent != null) {
			String action = intent.getAction();
			if (action != null)
				Log.d(TAG, action + " is sticky");
		}
	}

	static void registerReceiver(Context context, OSEventReceiver broadcastReceiver, 
			IntentFilter filter, Handler handler) {
		if (broadcastReceiver == null || filter == null) {
			Log.e(TAG, "invalid parameter");
			return;
		}

		// This overload passes a null permission and the caller's Handler, so onReceive runs on
		// that handler's thread instead of the main thread.
		Intent intent = context.registerReceiver(broadcastReceiver, filter, null, handler);
		mReceiverList.put(broadcastReceiver, true);			
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) 
				Log.d(TAG, action + " is sticky");
		}
	}

	static void unregisterReceiver(Context context, OSEventReceiver broadcastReceiver) {
		if (context == null || mReceiverList == null) {
			return;
		}
		// The platform call is made even if the map has no entry for this receiver. Afterwards the
		// entry is dropped, so isRegistered returns false and the receiver can be registered
		// again.
		context.unregisterReceiver(broadcastReceiver);	
		if(mReceiverList.containsKey(broadcastReceiver)) {
			mReceiverList.remove(broadcastReceiver);
		}
	}
}
