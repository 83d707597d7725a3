package com.sollevel.job;

import android.app.job.JobService;

/**
 * Base of the SDK's JobScheduler services.
 */
public abstract class iPassJobService extends JobService
{
}
