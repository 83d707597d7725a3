/*
 * Job type built for the device-deactivate command; it adds nothing to the shared base job
 * behaviour.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

/**
 * Job for device deactivate.
 *
 */
public class DeviceDeactivateJob extends AbstractJob {

    DeviceDeactivateJob(String jobId, String command, HashMap<String, String> jobData) {
        super(DeviceDeactivateJob.class.getName(), jobId, command, jobData);
    }
}
