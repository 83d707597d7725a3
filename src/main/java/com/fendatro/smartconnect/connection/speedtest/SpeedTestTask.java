/*
 * Base class for speed test AsyncTasks that all share one static thread pool. On Honeycomb and
 * later, executeOnExecutor runs tasks on that pool instead of the default one. getDeltaProgress
 * combines one task's percent with the number of tasks still running.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.sollevel.util.Log;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class SpeedTestTask<Params, Progress, Result> extends AsyncTask<URL, Integer, DownloadResult> {
    private static String logTag = "OM.ConnectionQualityAsync";
    private final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * Starts threads up to 20, then queues up to 10 tasks, then grows to 128 threads. Beyond that,
     * the default policy throws RejectedExecutionException.
     */
    private final static Executor executor = new ThreadPoolExecutor(20, 128, 1, TimeUnit.SECONDS, workQueue);

    public SpeedTestTask() {

    }

    /**
     * Clean up the task.
     */
    public void doCleanUp() {
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected AsyncTask<URL, Integer, DownloadResult> executeOnExecutor(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The params are cast to URL[], so callers pass URLs.
            return executeOnExecutor(executor, (URL[]) params);
        } else {
            return execute((URL[]) params);
        }
    }

    /**
     * Get the total progress value.
     *
     * @param tasks active running tasks.
     * @param inprogress progress of current task.
     * @return progress of all the testing tasks.
     */
    protected int getDeltaProgress(int tasks, int inprogress) {
        int total = 100;
        if (tasks > 1) {
            // Example: 2 tasks at 40 percent gives 40 + 60/2 = 70; 1 or fewer tasks gives 100.
            total = inprogress + (100 - inprogress) / tasks;
        }
        Log.d(logTag, "Tasks: " + tasks + " total percent: " + total);
        return total;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i(logTag, "task canceled");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
