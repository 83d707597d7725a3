package com.sollevel.job;

/**
 * Central place to keep constants of JobScheduler currently scheduled jobs.
 *
 */
public final class JobIds {

    /**
     * Keep ids unique, since JobScheduler replaces a pending job that shares an id.
     */
    public static final int CNC_HELLO_JOB = 1000;
    public static final int AMION_DEFERRED_JOB = 9107;
}
