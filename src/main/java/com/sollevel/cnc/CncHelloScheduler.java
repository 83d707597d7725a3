/*
 * Schedules a deferred call to CncMediator.handleHelloScheduler. On API 21 and above it uses a
 * one-shot JobScheduler job; below that it uses a repeating wall-clock AlarmManager broadcast.
 * setHelloScheduler picks the path: the job route runs HelloJobService, the alarm route fires
 * HelloCallReceiver, and both end in the mediator singleton. Each path cancels its earlier entry
 * before adding a new one, so only one hello stays pending per path.
 */
package com.sollevel.cnc;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.cnc.constants.CncConstants;
import com.sollevel.jsonlog.cnc.Log;

class CncHelloScheduler {

    public static class HelloCallReceiver extends BroadcastReceiver {
        private static final String TAG = "SMC.HelloCallReceiver";
        public static final String INITIATE_HELLO_ACTION = "com.sollevel.cnc.HelloCallReceiver.INITIATE_HELLO_ACTION";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // onReceive runs on the app's main thread, so the mediator work moves to a new thread
            // and the broadcast returns before that work finishes.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    CncMediator cncMediator = (CncMediator) CncMediator.getInstance(context);
                    cncMediator.handleHelloScheduler();
                }

            });
            thread.start();
        }
    }

    @TargetApi(21)
    public static class HelloJobService extends JobService {

        @Override
        public boolean onStartJob(JobParameters jobParams) {
            Log.i(TAG, "Cnc Hello scheduler job Started");
            // The return value tells JobScheduler whether work continues after onStartJob returns;
            // it becomes false when an SMCException is caught. The hello itself is sent on the
            // mediator's own thread, so jobFinished ends the job once it is handed on.
            boolean workContinues = true;

            try {
                CncMediator cncMediator = (CncMediator) CncMediator.getInstance(SolleVel.getApplicationContext());
                cncMediator.handleHelloScheduler();
                jobFinished(jobParams, false);
            } catch (SMCException ex) {
                Log.e(TAG, ex.getMessage());
                workContinues = false;
            }
            return workContinues;
        }

        @Override
        public boolean onStopJob(JobParameters jobParams) {
            Log.i(TAG, "Cnc Hello scheduler job Stopped");
            return false; // Don't reschedule, return true to reschedule the job again
        }

    }

    private static final String TAG = "SMC.CncHelloScheduler";

    /**
     * Takes the absolute wall-clock time first and the interval second, the reverse of
     * setHelloScheduler's argument order.
     */
    private static void setAlarm(long nextCallTime, long intervalInMs, Context context) {
        Intent intent = new Intent(context, HelloCallReceiver.class);
        intent.setAction(HelloCallReceiver.INITIATE_HELLO_ACTION);
        // The same request code and action make this PendingIntent match the one from any earlier
        // call, so the cancel below removes the previous alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                CncConstants.HELLO_ALARM, intent, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            Log.i(TAG, "Hello alarm set");
            // RTC uses wall-clock time and does not wake a sleeping device; the alarm then repeats
            // every intervalInMs until it is cancelled.
            alarmManager.setRepeating(AlarmManager.RTC, nextCallTime, intervalInMs, pendingIntent);
        }
    }

    static void setHelloScheduler(long intervalInMs, long nextCallTime, Context context) {

        // On API 21 and above only intervalInMs is used, as a delay from now; nextCallTime matters
        // only on the alarm path.
        if (Build.VERSION.SDK_INT >= 21) {
            setJobScheduler(intervalInMs, context);
        } else {
            setAlarm(nextCallTime, intervalInMs, context);
        }
    }

    @TargetApi(21)
    private static void setJobScheduler(long intervalInMs, Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, HelloJobService.class);

        // Job id 1000 is fixed, so cancelling it first replaces any pending hello job instead of
        // adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(1000, componentName);
        // Only a minimum latency is set, so the job runs once; a further hello needs another call
        // to setHelloScheduler.
        builder.setMinimumLatency(intervalInMs);
        builder.setPersisted(true); // ** Job will persist the device reboot **

        if (jobScheduler != null) {
            jobScheduler.cancel(1000);
            Log.i(TAG, "Hello job scheduled");
            jobScheduler.schedule(builder.build());
        }
    }

}
