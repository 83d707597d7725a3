/*
 * Starts activation for a job, reporting results through the given handler.
 */
package com.fendatro.smartconnect.activation;

import android.os.Handler;

import com.sollevel.cnc.job.ActivationJob;

public interface Activator {
    boolean activate(Handler handler, ActivationJob job);
}
