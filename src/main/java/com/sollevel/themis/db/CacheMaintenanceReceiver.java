package com.sollevel.themis.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.themis.ThemisHandler;
import com.sollevel.util.Log;

/**
 * Runs the Themis cache maintenance (dropping expired responses) when the maintenance broadcast
 * arrives.
 */
public class CacheMaintenanceReceiver extends BroadcastReceiver
{
	private static final String TAG = "OM.CacheMaintenanceReceiver";
	private ThemisHandler mThemisHandler;

	/**
	 * The one the manifest makes for CacheManager's daily alarm.
	 */
	public CacheMaintenanceReceiver()
	{
	}

	public CacheMaintenanceReceiver(ThemisHandler themisHandler)
	{
		mThemisHandler = themisHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "cache maintenance");
		if (mThemisHandler != null)
			mThemisHandler.performCacheMaintenance();
		else
			// the alarm's broadcast: hand it on to the receiver that CacheManager registered
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent.getAction()));
	}
}
