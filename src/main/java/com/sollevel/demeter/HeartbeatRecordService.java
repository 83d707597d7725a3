/*
 * Does all of its work synchronously inside onStartJob. It stores the job parameters, posts a
 * forced location request and a heartbeat event through EventCenter, then calls jobFinished with
 * rescheduling requested before it returns. The parameters are stored so that the no-argument
 * jobFinished can pass them on.
 */
package com.sollevel.demeter;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.util.Log;

/**
 * Job that requests a forced location update, broadcasts a heartbeat record event
 * and then finishes, asking to be rescheduled.
 */
public class HeartbeatRecordService extends JobService
{
	private static String TAG = "HeartbeatRecordService";
	JobParameters mJobParameters;
	private void broadcastHeartBeatRecordEvent()
	{
        OMHeartBeatRecordEvent hbEvent = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(hbEvent);
	}

	private void requestLocationUpdate()
	{
		OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
		event.setForceUpdate(true);
		EventCenter.getInstance().broadcast(event);
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
        Log.i(TAG, "onStartJob..");
        mJobParameters = params;
		requestLocationUpdate();
		broadcastHeartBeatRecordEvent();

		// Finishing here, before returning true, tells the scheduler the job is already done. The
		// true reschedule flag asks the system to run it again under its back-off policy.
		jobFinished();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		Log.i(TAG, "onStopJob..");
		// Returning true asks the system to reschedule the job if it is stopped before it
		// finishes.
		return true;
	}

	public void jobFinished() {
		Log.i(TAG, "jobFinished...");
		jobFinished(mJobParameters, true);
	}
}
