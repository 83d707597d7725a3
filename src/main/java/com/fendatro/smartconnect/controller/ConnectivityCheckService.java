package com.fendatro.smartconnect.controller;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityCheckEvent;
import com.sollevel.util.Log;

/**
 *  Job service that broadcasts a connectivity check event each time the scheduled
 *  connectivity check job runs.
 *
 */

public class ConnectivityCheckService extends JobService {

	/**
	 * Set in onStartJob and passed back in jobFinished, so it must be assigned before
	 * broadcastConnectivityCheck runs.
	 */
	private static String TAG = "ConnectivityCheckService";
	JobParameters jobParams;

	/**
	 *  Broadcast a connectivity check event and finish the job.
	 */
	private void broadcastConnectivityCheck(){


		EventCenter.getInstance().broadcast(new OMConnectivityCheckEvent());

		jobFinished();
	}

	/**
	 * Notify the system that the job is done.
	 */
	public void jobFinished() {

		Log.i(TAG, "jobFinished...");
		// The true flag asks JobScheduler to reschedule the job.
		jobFinished(jobParams, true);
	}

	/**
	 * Start the connectivity check when the job starts.
	 */
	@Override
	public boolean onStartJob(JobParameters params) {

		Log.i(TAG, "onStartJob...");
		// Stored first because broadcastConnectivityCheck finishes the job through jobParams.
		jobParams = params;
		broadcastConnectivityCheck();

		// Return true to indicate asynchronous execution
		return true;
	}

	/**
	 * Called when the system stops the connectivity check job.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {

		// Return true to reschedule this job.
		return true;
	}
}
