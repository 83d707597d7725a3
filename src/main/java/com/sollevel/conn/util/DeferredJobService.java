package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.job.iPassJobService;
import com.sollevel.util.Log;

public class DeferredJobService extends iPassJobService {

    public static final String ACTION_DEFERRED_JOB_FINISHED = "smc.intent.action.DEFERREDJOB";
    private static String TAG = "iPass.DeferredJobService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service created");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroyed");
    }

    /**
     * Announces the deferred job locally. Returning false tells JobScheduler the work is already
     * done, so the job is released as soon as this method returns.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob");
        Intent intent = new Intent(ACTION_DEFERRED_JOB_FINISHED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        return false;
    }
    
    /**
     * Returning false asks JobScheduler not to reschedule the stopped job.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "onStopJob");
        jobFinished(jobParameters, false);
        return false;
    }

}
