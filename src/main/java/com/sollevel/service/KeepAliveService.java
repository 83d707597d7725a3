/*
 * On creation, schedules an alarm that starts this service again after an interval read from
 * resources, and marks those starts with the smc_alarm_service extra, which onStartCommand only
 * logs. stopBackgroundService stops the service and cancels the alarm through the static fields
 * saved by setServiceCheckAlarm.
 */
package com.sollevel.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.sollevel.R;
import com.sollevel.util.Log;

public class KeepAliveService extends Service {

	private static String TAG = "SMC.KeepAliveService";

	/**
	 * Static so stopBackgroundService can cancel without an instance; both stay null until
	 * onCreate has run in this process.
	 */
	private static AlarmManager mAlarmManager;
	private static PendingIntent mPendingIntent;

	private int mServiceCheckInterval;
	protected Context mContext;

	// Schedules the alarm that starts this service again after the service check interval.
	private void setServiceCheckAlarm()
	{
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(mContext, KeepAliveService.class);
        i.putExtra("smc_alarm_service", true);
       
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for this service, so
        // scheduling again updates it rather than adding another.
        mPendingIntent = PendingIntent.getService(mContext, 0, i,  PendingIntent.FLAG_UPDATE_CURRENT);

		// Use Alarm
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From M on, a one-shot alarm fires once, the interval in milliseconds from now, even
			// while idle; it is scheduled again only when onCreate runs again.
			mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + mServiceCheckInterval, mPendingIntent);
		} else {
			// Before M, the alarm repeats every interval and fires first immediately.
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), mServiceCheckInterval, mPendingIntent);
		}
		
		Log.i(TAG, "Alarm set for Service checker");
	}


	public static void stopBackgroundService(Context context)
	{
		// Stop Alarm Service
		Intent intent = new Intent(context, KeepAliveService.class);
	    // A null context skips stopping the service, but the alarm is still cancelled.
	    if(context!=null)
	        context.stopService(intent);
        
	    // Cancel pending similar service intent
	    if(mAlarmManager!=null && mPendingIntent!=null)
	        mAlarmManager.cancel(mPendingIntent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");
		super.onCreate();

		this.mContext = getApplicationContext();
		// The resource holds seconds; for example, 300 becomes 300000 ms.
		mServiceCheckInterval = mContext.getResources().getInteger(R.integer.service_checker_interval_secs) * 1000;

		// Kick off scheduled KeepAlive service checking
		setServiceCheckAlarm();
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Keeps the restart behaviour of Service's default onStartCommand; the intent only decides
		// what gets logged.
		int result = super.onStartCommand(intent, flags, startId);
		
		if (intent != null)
        {
            if(intent.getBooleanExtra("smc_alarm_service", false))
            {
                //Started from alarm service
                Log.i(TAG, "KeepAliveService started from alarm service.");
            }
            else
            {
                //Started from somewhere else
                Log.i(TAG, "KeepAliveService NOT from alarm service.");
            }
        }
        else
        {
            Log.i(TAG, "KeepAliveService::onStartCommand - intent is null.");
        }
		
		return result;
	}

}
