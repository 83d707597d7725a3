/*
 * Job type built for the device-suspend command, with no accessors beyond the base job.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

/**
 * Job for device suspend.
 *
 */
public class DeviceSuspendJob extends AbstractJob {

    DeviceSuspendJob(String jobId, String command, HashMap<String, String> jobData) {
        super(DeviceSuspendJob.class.getName(), jobId, command, jobData);
    }
}
