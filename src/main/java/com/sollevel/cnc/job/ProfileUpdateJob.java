package com.sollevel.cnc.job;

import android.content.Context;

import com.sollevel.data.Config;

import java.util.HashMap;

/**
 * Job for profile update.
 */
public class ProfileUpdateJob extends AbstractJob {
    private static final String PROFILE_UPDATE_URL_KEY = "updateUrl";
    private static final String COMPANY_ID = "{company_id}";

    ProfileUpdateJob(String jobId, String command, HashMap<String, String> jobData) {
        super(ProfileUpdateJob.class.getName(), jobId, command, jobData);
    }

    /**
     * Gets the update URL from commands. The URL has a token
     * in it that must be replaced with company id.
     * @return
     */
    public String getUpdateUrl(Context context) {
        String url = super.getJobData(PROFILE_UPDATE_URL_KEY);
        // Uses the same "updateUrl" key and placeholder as DirectoryUpdateJob. A missing key
        // returns "".
        return url.replace(COMPANY_ID, Config.getInstance(context).getCompanyID());
    }
}
