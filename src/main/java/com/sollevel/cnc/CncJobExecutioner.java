/*
 * Runs each cnc job on a small thread pool, where the only work per job is logging its command and
 * broadcasting an OMCncJobEvent of type job_available through EventCenter. execute(list) wraps
 * every non-null job in a CncTask and submits it. The task's run calls the private execute(job),
 * which hands off to broadCastJob, so listeners are called on pool threads.
 */
package com.sollevel.cnc;

import com.sollevel.cnc.job.ICncJob;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.jsonlog.cnc.Log;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the tasks corresponding to each cnc job
 */
class CncJobExecutioner {
    private static final String TAG = "SMC.CncJobExecutioner";

    private class CncTask implements Runnable {
        private ICncJob mJob;

        CncTask(ICncJob job) {
            mJob = job;
        }

        @Override
        public void run() {
            execute(mJob);
        }
    }

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 4;
    private static final long KEEP_ALIVE_TIME = 1;

    private ThreadPoolExecutor mExecutor;

    CncJobExecutioner(){
        // With an unbounded LinkedBlockingQueue the pool queues tasks instead of adding threads.
        // At most the two core threads run, so jobs from one list may broadcast in any order.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }


    void execute(ArrayList<ICncJob> jobList){
        for (ICncJob job:jobList) {
            createTaskAndExecute(job);
        }

    }

    private void createTaskAndExecute(ICncJob job) {
        // Null entries in the list are skipped rather than submitted.
        if(job!=null){
            CncTask task = new CncTask(job);
            mExecutor.execute(task);
        }

    }

    private void execute(ICncJob job) {
        Log.i(TAG, "Executing command:", job.getCommand());
        broadCastJob(job);
    }

    private void broadCastJob(ICncJob job) {
        Log.i(TAG, "Broadcasting cnc job available event to listeners.");
        OMCncJobEvent event = new OMCncJobEvent(job, OMCncJobEvent.EnumCncEventType.job_available);
        EventCenter.getInstance().broadcast(event);
    }

    private void shutDownExecutorService() {
        mExecutor.shutdown();
    }

}
