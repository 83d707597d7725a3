package com.sollevel.cnc.job;

import android.content.Context;

import com.sollevel.R;

import java.util.HashMap;

/**
 * Job for activation
 */
public class ActivationJob extends AbstractJob {
    private static final String ACTIVATION_LOGIN_URL_KEY = "url.activationLogin";
    private static final String ACTIVATION_UPDATE_URL_KEY = "url.update";
    private static final String DYNAMIC_CODE_VALIDATION_URL_KEY = "url.dynamicCodeValidation";
    private static final String DYNAMIC_TOKEN_VALIDATION_URL_KEY = "url.dynamicTokenValidation";
    private static final String PROFILE_FINDER_URL_KEY = "url.profileFinder";
    private static final String SDK_ACTIVATION_URL_KEY = "url.sdkActivation";
    private static final String SDK_VOUCHER_ACTIVATION_URL_KEY = "url.sdkVoucherActivation";
    private static final String WEB_WIZARD_ACTIVATION_URL_KEY = "url.webWizrdActivation";

    /**
     * Every occurrence of this placeholder is replaced with a version string from resources.
     */
    private static final String VERSION_PLACEHOLDER = "{version}";

    /**
     * Package-private; instances come from CncJobFactory.
     */
    ActivationJob(String jobId, String command, HashMap<String, String> jobData) {
        super(ActivationJob.class.getName(), jobId, command, jobData);
    }

    /**
     * Gets the activation login URL associated with command
     *
     * @return
     */
    public String getActivationLoginUrl() {
        return super.getJobData(ACTIVATION_LOGIN_URL_KEY);
    }

    /**
     * Gets the activation update URL associated with command
     *
     * @return
     */
    public String getActivationUpdateUrl() {
        return super.getJobData(ACTIVATION_UPDATE_URL_KEY);
    }

    /**
     * Gets the URL to validate the dynamic code used for user login
     *
     * @return
     */
    public String getDynamicCodeValidationUrl() {
        return super.getJobData(DYNAMIC_CODE_VALIDATION_URL_KEY);
    }

    /**
     * Gets the URL to validate the dynamic tokens used for provisioning in the SDK
     *
     * @return
     */
    public String getDynamicTokenValidationUrl() {
        return super.getJobData(DYNAMIC_TOKEN_VALIDATION_URL_KEY);
    }

    /**
     * Gets the URL for retrieving the provisioning profile
     *
     * @return
     */
    public String getProfileFinderUrl() {
        return super.getJobData(PROFILE_FINDER_URL_KEY);
    }

    /**
     * Gets the URL for provisioning and activation via the SDK
     *
     * @return
     */
    public String getSdkActivationUrl(Context context) {
        // If the key is missing, the stored value is "" and the result is "". Example:
        // "a/{version}/b" with resource "v2" gives "a/v2/b".
        return super.getJobData(SDK_ACTIVATION_URL_KEY).replace(VERSION_PLACEHOLDER,
                context.getString(R.string.sdk_activation_url_version));
    }

    /**
     * Gets the URL for provisioning and activation via the SDK when using a voucher
     *
     * @return
     */
    public String getSdkVoucherActivationUrl(Context context) {
        // Uses its own version resource, separate from the SDK activation URL.
        return super.getJobData(SDK_VOUCHER_ACTIVATION_URL_KEY).replace(VERSION_PLACEHOLDER,
                context.getString(R.string.sdk_voucher_activation_url_version));
    }

    /**
     * Gets the URL for provisioning and activation via the web wizard
     *
     * @return
     */
    public String getWebWizardActivationUrl() {
        return super.getJobData(WEB_WIZARD_ACTIVATION_URL_KEY);
    }

}
