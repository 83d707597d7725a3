package com.sollevel.cnc.job;

import java.util.HashMap;

/**
 * Job for entitlement apply
 *
 */
public class EntitlementApplyJob extends AbstractJob {
    private static final String NETWORK_PACK_VALUE_KEY = "networkPacksValue";

    EntitlementApplyJob(String jobId, String command, HashMap<String, String> jobData) {
        super(EntitlementApplyJob.class.getName(), jobId, command, jobData);
    }

    /**
     * Gets the network pack value given by the cnc server.
     *
     * @return
     */
    public long getNetworkPackValue() {
        // A missing key yields "", so parseLong throws NumberFormatException. The value must be a
        // decimal within long range.
        return Long.parseLong(super.getJobData(NETWORK_PACK_VALUE_KEY));
    }
}
