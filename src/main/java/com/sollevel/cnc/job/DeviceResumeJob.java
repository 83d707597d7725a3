/*
 * Job type built for the device-resume command, with no accessors beyond the base job.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

/**
 * Job for device resume.
 *
 */
public class DeviceResumeJob extends AbstractJob {

    DeviceResumeJob(String jobId, String command, HashMap<String, String> jobData) {
        super(DeviceResumeJob.class.getName(), jobId, command, jobData);
    }
}
