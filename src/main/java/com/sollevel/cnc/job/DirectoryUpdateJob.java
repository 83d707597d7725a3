package com.sollevel.cnc.job;

import android.content.Context;

import com.sollevel.data.Config;

import java.util.HashMap;

/**
 * Job for directory update
 *
 */
public class DirectoryUpdateJob extends AbstractJob {
    private static final String DIRECTORY_UPDATE_URL_KEY = "updateUrl";
    private static final String COMPANY_ID = "{company_id}";

    DirectoryUpdateJob(String jobId, String command, HashMap<String, String> jobData) {
        super(DirectoryUpdateJob.class.getName(), jobId, command, jobData);
    }

    /**
     * Gets the directory update URL with the company id placeholder replaced.
     * @return
     */
    public String getUpdateUrl(Context context) {
        String updateUrl = super.getJobData(DIRECTORY_UPDATE_URL_KEY);
        // Every "{company_id}" is replaced. Example: "x/{company_id}/y" with ID "42" gives
        // "x/42/y". A missing key gives "".
        return updateUrl.replace(COMPANY_ID, Config.getInstance(context).getCompanyID());
    }
}
