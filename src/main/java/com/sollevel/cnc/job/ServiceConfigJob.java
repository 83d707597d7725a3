/*
 * Exposes the data of one configuration job as named service endpoints. Each getter reads a fixed
 * key from the String-to-String job data map kept by AbstractJob, so a key constant must match the
 * key the server sends. The two SDK activation getters also take an Android Context and fill a
 * "{version}" placeholder in the stored value from a string resource. No state is changed after
 * construction, so getters may be called in any order.
 */
package com.sollevel.cnc.job;

import android.content.Context;

import com.sollevel.R;

import java.util.HashMap;

public class ServiceConfigJob extends AbstractJob
{
	/**
	 * Keys into the job data map; the match is exact and case-sensitive, so renaming a constant's
	 * value silently makes its getter read a different entry.
	 */
	private static final String ACA_CREDENTIAL_CHECK_URL_KEY = "url.credentialsCheck";
	private static final String ACA_CREDENTIAL_REISSUE_URL_KEY = "url.acaCredReissue";
	private static final String ACA_MIGRATION_URL_KEY = "url.acaMigration";
	private static final String ACTIVATION_CONFIRMATION_URL_KEY = "url.activationConfirmation";
	private static final String ACTIVATION_LOGIN_URL_KEY = "url.activationLogin";
	private static final String ACTIVATION_UPDATE_URL_KEY = "url.update";
	private static final String AID_FEED_URL_KEY = "url.aidFeed";
	private static final String DIALER_ID_URL_KEY = "url.dialerId";
	private static final String DS_REGISTRATION_URL_KEY = "url.dsRegistration";
	private static final String DYNAMIC_CODE_VALIDATION_URL_KEY = "url.dynamicCodeValidation";
	private static final String DYNAMIC_TOKEN_VALIDATION_URL_KEY = "url.dynamicTokenValidation";;
	private static final String ISEEL_VERIFICATION_URL_KEY = "url.iseelVerification";
	/**
	 * The only key under the "dns." prefix rather than "url.", and its getter returns the value as
	 * stored, with no placeholder handling.
	 */
	private static final String KRONOS_DNS_KEY = "dns.kronosSuffix";
	private static final String KRONOS_KEY_EXCHANGES_URL_KEY = "url.kronosKeyExchange";
	private static final String KRONOS_REST_AP_QUERY_URL_KEY = "url.kronosRestAPQuery";
	private static final String LOG_SERVICE_URL_KEY = "url.logService";
	private static final String OAA_AUTH_REQUEST_URL_KEY = "url.oaAuthServiceStartURL";
	private static final String OAA_SESSION_STOP_URL_KEY = "url.oaAuthServiceStopURL";
	private static final String PROFILE_FINDER_URL_KEY = "url.profileFinder";
	private static final String PUSH_REGISTRATION_ACK_URL_KEY = "url.pushAcknowledgment";
	private static final String PUSH_REGISTRATION_URL_KEY = "url.pushRegistration";
	private static final String SDK_ACTIVATION_URL_KEY = "url.sdkActivation";
	private static final String SDK_VOUCHER_ACTIVATION_URL_KEY = "url.sdkVoucherActivation";
	private static final String SQM_CLIENT_URL_KEY = "url.sqmClient";
	private static final String SQM_CONNECTION_QUALITY_URL_KEY = "url.sqmConnectionQuality";
	private static final String SQM_CONNECTION_URL_KEY = "url.sqmConnection";
	private static final String SQM_URL_KEY = "url.sqm";
	private static final String USER_AUTHORIZATION_URL_KEY = "url.userAuthorization";
	private static final String WEB_WIZARD_ACTIVATION_URL_KEY = "url.webWizrdActivation";

	/**
	 * Literal token replaced by String.replace, which matches text rather than a regular
	 * expression, so the braces need no escaping.
	 */
	private static final String VERSION_PLACEHOLDER = "{version}";


	/**
	 * Package-private, so only classes in com.sollevel.cnc.job can build this job; it passes its
	 * own class name as the first argument so the base class receives the concrete job type.
	 */
	ServiceConfigJob(String jobId, String command, HashMap<String, String> jobData)
	{
		super(ServiceConfigJob.class.getName(), jobId, command, jobData);
	}

	/**
	 * Like the other plain getters, returns the mapped value unchanged, with no checks or defaults
	 * added here.
	 */
	public String getAcaCredentialCheckUrl()
	{
		return super.getJobData(ACA_CREDENTIAL_CHECK_URL_KEY);
	}

	public String getAcaCredentialReissueUrl()
	{
		return super.getJobData(ACA_CREDENTIAL_REISSUE_URL_KEY);
	}

	public String getAcaMigrationUrl()
	{
		return super.getJobData(ACA_MIGRATION_URL_KEY);
	}

	public String getActivationConfirmationUrl()
	{
		return super.getJobData(ACTIVATION_CONFIRMATION_URL_KEY);
	}

	public String getActivationLoginUrl()
	{
		return super.getJobData(ACTIVATION_LOGIN_URL_KEY);
	}

	public String getActivationUpdateUrl()
	{
		return super.getJobData(ACTIVATION_UPDATE_URL_KEY);
	}

	public String getAidFeedUrl()
	{
		return super.getJobData(AID_FEED_URL_KEY);
	}

	public String getDialerIdUrl()
	{
		return super.getJobData(DIALER_ID_URL_KEY);
	}

	public String getDsRegistrationUrl()
	{
		return super.getJobData(DS_REGISTRATION_URL_KEY);
	}

	public String getDynamicCodeValidationUrl()
	{
		return super.getJobData(DYNAMIC_CODE_VALIDATION_URL_KEY);
	}

	public String getDynamicTokenValidationUrl()
	{
		return super.getJobData(DYNAMIC_TOKEN_VALIDATION_URL_KEY);
	}

	public String getIseelVerificationUrl()
	{
		return super.getJobData(ISEEL_VERIFICATION_URL_KEY);
	}

	public String getKronosDns()
	{
		return super.getJobData(KRONOS_DNS_KEY);
	}

	public String getKronosKeyExchangesUrl()
	{
		return super.getJobData(KRONOS_KEY_EXCHANGES_URL_KEY);
	}

	public String getKronosRestApQueryUrl()
	{
		return super.getJobData(KRONOS_REST_AP_QUERY_URL_KEY);
	}

	public String getLogServiceUrl()
	{
		return super.getJobData(LOG_SERVICE_URL_KEY);
	}

	public String getOaaAuthRequestUrl()
	{
		return super.getJobData(OAA_AUTH_REQUEST_URL_KEY);
	}

	public String getOaaSessionStopUrl()
	{
		return super.getJobData(OAA_SESSION_STOP_URL_KEY);
	}

	public String getProfileFinderUrl()
	{
		return super.getJobData(PROFILE_FINDER_URL_KEY);
	}

	public String getPushRegistrationAckUrl()
	{
		return super.getJobData(PUSH_REGISTRATION_ACK_URL_KEY);
	}

	public String getPushRegistrationUrl()
	{
		return super.getJobData(PUSH_REGISTRATION_URL_KEY);
	}
	
	public String getSdkActivationUrl(Context context)
	{
		String urlStr = super.getJobData(SDK_ACTIVATION_URL_KEY);
		return urlStr.replace(VERSION_PLACEHOLDER, context.getString(R.string.sdk_activation_url_version));
	}

	/**
	 * Same substitution as getSdkActivationUrl, but under its own key and with the
	 * sdk_voucher_activation_url_version resource, so the two versions can differ.
	 */
	public String getSdkVoucherActivationUrl(Context context)
	{
		String urlStr = super.getJobData(SDK_VOUCHER_ACTIVATION_URL_KEY);
		return urlStr.replace(VERSION_PLACEHOLDER, context.getString(R.string.sdk_voucher_activation_url_version));
	}

	public String getSqmClientUrl()
	{
		return super.getJobData(SQM_CLIENT_URL_KEY);
	}

	public String getSqmConnectionQualityUrl()
	{
		return super.getJobData(SQM_CONNECTION_QUALITY_URL_KEY);
	}

	public String getSqmConnectionUrl()
	{
		return super.getJobData(SQM_CONNECTION_URL_KEY);
	}

	public String getSqmUrl()
	{
		return super.getJobData(SQM_URL_KEY);
	}

	public String getUserAuthorizationUrl()
	{
		return super.getJobData(USER_AUTHORIZATION_URL_KEY);
	}

	public String getWebWizardActivationUrl()
	{
		return super.getJobData(WEB_WIZARD_ACTIVATION_URL_KEY);
	}
}
