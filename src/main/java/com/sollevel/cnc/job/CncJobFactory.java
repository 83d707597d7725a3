/*
 * Builds a concrete job object from a parsed CNC job response by matching its command string, and
 * passes the response's job ID, command and data to that job's constructor.
 */
package com.sollevel.cnc.job;

import com.sollevel.cnc.parser.ICncResponseParser;
import com.sollevel.jsonlog.cnc.Log;

/**
 * Factory class for creating Job objects
 *
 */
public class CncJobFactory {
    private static String TAG = "SMC.CncJobFactory";

    /**
     * Get the concrete job based on the job command.
     *
     * @param response
     * @return ICncJob
     */
    public static ICncJob getJob(ICncResponseParser.ICncJobResponse response) {
        ICncJob job = null;
        Log.i(TAG, "Creating job for ", response.getCommand());
        // Commands are matched as exact strings; for example, "device-activate" yields an
        // ActivationJob and "device-suspend" a DeviceSuspendJob. A null command would throw
        // NullPointerException in this string switch.
        switch (response.getCommand()) {
            case "entitlement-apply":
                job = new EntitlementApplyJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "entitlement-update":
                job = new EntitlementUpdateJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "profile-update":
                job = new ProfileUpdateJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "directory-update":
                job = new DirectoryUpdateJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "device-deactivate":
                job = new DeviceDeactivateJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "device-suspend":
                job = new DeviceSuspendJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "device-resume":
                job = new DeviceResumeJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "device-activate":
                job = new ActivationJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            case "service-config":
                job = new ServiceConfigJob(response.getJobId(), response.getCommand(), response.getJobData());
                break;

            default:
                break;
        }
        // Null for any command not listed above, so callers must check the result before using it.
        return job;
    }
}
