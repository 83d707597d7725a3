package com.sollevel.cnc.job;

import android.content.Context;

import com.sollevel.R;

import java.util.HashMap;

/**
 * Job for entitlement update.
 *
 */
public class EntitlementUpdateJob extends AbstractJob {
    private static final String ENTITLEMENT_SUBSCRIPTIONS_URL_KEY = "subscriptionsUrl";
    private static final String API_KEY_NAME = "apiKeyName";
    private static final String API_KEY_VALUE = "apiKeyValue";

    private static final String VERSION_PLACEHOLDER = "{version}";

    EntitlementUpdateJob(String jobId, String command, HashMap<String, String> jobData) {
        super(EntitlementUpdateJob.class.getName(), jobId, command, jobData);
    }

    /**
     * Gets the API key NAME, this is required for calling the subscription URL.
     *
     * @return
     */
    public String getApiKeyName() {
        // The API key name and value each return "" when absent from the job data.
        return super.getJobData(API_KEY_NAME);
    }

    /**
     * Gets the API key VALUE, this is required for calling the subscription URL.
     *
     * @return
     */
    public String getApiKeyValue() {
        return super.getJobData(API_KEY_VALUE);
    }

    /**
     * Gets the endpoint for subscription services.
     *
     * @return
     */
    public String getEntitlementSubscriptionsUrl(Context mContext) {
        // Every "{version}" is replaced with the resource string. Example: "s/{version}/subs" with
        // "v1" gives "s/v1/subs".
        return super.getJobData(ENTITLEMENT_SUBSCRIPTIONS_URL_KEY).replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.entitlement_subscriptions_url_version));
    }

}
