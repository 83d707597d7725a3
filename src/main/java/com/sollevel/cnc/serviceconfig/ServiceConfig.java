/*
 * Keeps the service endpoint URLs that arrive in a "service-config" job and hands them out to the
 * rest of the app. A single shared instance is built on the first getInstance call, and building
 * it subscribes an inner receiver to job events. When a matching job arrives, the receiver reports
 * it as in progress, then saveServiceConfigUrls copies every URL from the job into
 * ServiceConfigPref and reports it as completed. Getters read back the stored strings, and some of
 * them put a version string from app resources in place of a "{version}" token.
 */
package com.sollevel.cnc.serviceconfig;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.job.ServiceConfigJob;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.receiver.OMEventReceiver;

import java.util.Map;

public class ServiceConfig {

    /**
     * Tag for the error log written when saving the job's URLs fails.
     */
    private static final String TAG = "SMC.ServiceConfig";
    /**
     * String.replace swaps every occurrence of this token, not only the first, so a URL that
     * contains it twice gets the version in both places.
     */
    private static final String VERSION_PLACEHOLDER = "{version}";

    /**
     * Set once, lazily, inside the synchronized getInstance, so concurrent first calls still build
     * only one instance.
     */
    private static ServiceConfig mInstance;
    private Context mContext;
    private ServiceConfigPref mServiceConfigPref;

    /**
     * Each construction adds one more event subscription, which is why construction goes only
     * through getInstance.
     */
    private ServiceConfig(Context context) {
        mContext = context;
        mServiceConfigPref = new ServiceConfigPref(context);
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, new CncJobEventReceiver());
    }

    /**
     * The context from the first call is kept in the static instance, and the contexts passed on
     * any later call are ignored.
     */
    public synchronized static ServiceConfig getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ServiceConfig(context);
        }
        return mInstance;
    }

    /**
     * After this, every getter returns an empty string. A "{version}" replace on an empty string
     * stays empty.
     */
    public void clearStore() {
        mServiceConfigPref.clearPref();
    }

    /* ------ GETTERS ------ */

    public String getAcaCredentialCheckUrl() {
        // With a stored value of "a/{version}/b" and a version resource of "3", the result is
        // "a/3/b". A stored value without the token comes back unchanged.
        return mServiceConfigPref.getAcaCredentialCheckUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.aca_credential_check_url_version));
    }

    public String getAcaCredentialReissueUrl() {
        return mServiceConfigPref.getAcaCredentialReissueUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.aca_credential_reissue_url_version));
    }

    public String getAcaMigrationUrl() {
        return mServiceConfigPref.getAcaMigrationUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.aca_migration_url_version));
    }

    /**
     * Getters without a replace return the stored string as it is, or an empty string if nothing
     * was ever saved under that key.
     */
    public String getActivationConfirmationUrl() {
        return mServiceConfigPref.getActivationConfirmationUrl();
    }

    public String getActivationLoginUrl() {
        return mServiceConfigPref.getActivationLoginUrl();
    }

    public String getActivationUpdateUrl() {
        return mServiceConfigPref.getActivationUpdateUrl();
    }

    public String getAidFeedUrl() {
        return mServiceConfigPref.getAidFeedUrl();
    }

    /**
     * Raw stored entries keyed by the preference key names, with any "{version}" tokens still
     * unresolved.
     */
    public Map<String, ?> getAll() {
        return mServiceConfigPref.getAll();
    }

    public String getDialerIdUrl() {
        return mServiceConfigPref.getDialerIdUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.dialer_id_url_version));
    }

    public String getDsRegistrationUrl() {
        return mServiceConfigPref.getDsRegistrationUrl().replace(
                VERSION_PLACEHOLDER,
                mContext.getString(R.string.ds_registration_url_version));
    }

    public String getDynamicCodeValidationUrl() {
        return mServiceConfigPref.getDynamicCodeValidationUrl();
    }

    public String getDynamicTokenValidationUrl() {
        return mServiceConfigPref.getDynamicTokenValidationUrl();
    }

    public String getIseelVerification() {
        return mServiceConfigPref.getIseelVerificationUrl();
    }

    public String getKronosDns() {
        return mServiceConfigPref.getKronosDns();
    }

    public String getKronosKeyExchangesUrl() {
        return mServiceConfigPref.getKronosKeyExchangesUrl();
    }

    public String getKronosRestApQueryUrl() {
        return mServiceConfigPref.getKronosRestApQueryUrl();
    }

    public String getLogServiceUrl() {
        return mServiceConfigPref.getLogServiceUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.log_service_url_version));
    }

    public String getOaaAuthRequestUrl() {
        return mServiceConfigPref.getOaaAuthRequestUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.oaa_auth_request_url_version));
    }

    public String getOaaSessionStopURL() {
        return mServiceConfigPref.getOaaSessionStopUrl().replace(VERSION_PLACEHOLDER,
                mContext.getString(R.string.oaa_session_stop_url_version));
    }

    public String getProfileFinderUrl() {
        return mServiceConfigPref.getProfileFinderUrl();
    }

    public String getPushRegistrationAckUrl() {
        return mServiceConfigPref.getPushRegistrationAckUrl();
    }

    public String getPushRegistrationUrl() {
        return mServiceConfigPref.getPushRegistrationUrl();
    }

    public String getSdkActivationUrl() {
        return mServiceConfigPref.getSdkActivationUrl();
    }

    public String getSdkVoucherActivationUrl() {
        return mServiceConfigPref.getSdkVoucherActivationUrl();
    }

    public String getSqmClientUrl() {
        return mServiceConfigPref.getSqmClientUrl();
    }

    public String getSqmConnectionQualityUrl() {
        return mServiceConfigPref.getSqmConnectionQualityUrl();
    }

    public String getSqmConnectionUrl() {
        return mServiceConfigPref.getSqmConnectionUrl();
    }

    public String getSqmUrl() {
        return mServiceConfigPref.getSqmUrl();
    }

    public String getUserAuthorizationUrl() {
        return mServiceConfigPref.getUserAuthorizationUrl();
    }

    public String getWebWizardActivationUrl() {
        return mServiceConfigPref.getWebWizardActivationUrl();
    }

    /* ------ SETTERS ------ */

    public void saveServiceConfigUrls(ServiceConfigJob job) {
        // A null job saves nothing and sends no report at all.
        if (job != null) {
            // Stays true unless one of the job getters or preference setters below throws.
            boolean isSuccessful = true;
            try {
                // Each setter commits on its own. If one throws partway, the keys already written
                // keep their new values, and the rest keep whatever they held before.
                mServiceConfigPref.setAcaCredentialCheckUrl(job.getAcaCredentialCheckUrl());
                mServiceConfigPref.setAcaCredentialReissueUrl(job.getAcaCredentialReissueUrl());
                mServiceConfigPref.setAcaMigrationUrl(job.getAcaMigrationUrl());
                mServiceConfigPref.setDialerIdUrl(job.getDialerIdUrl());
                mServiceConfigPref.setDsRegistrationUrl(job.getDsRegistrationUrl());
                mServiceConfigPref.setKronosDns(job.getKronosDns());
                mServiceConfigPref.setKronosKeyExchangesUrl(job.getKronosKeyExchangesUrl());
                mServiceConfigPref.setKronosRestApQueryUrl(job.getKronosRestApQueryUrl());
                mServiceConfigPref.setLogServiceUrl(job.getLogServiceUrl());
                mServiceConfigPref.setSqmClientUrl(job.getSqmClientUrl());
                mServiceConfigPref.setSqmUrl(job.getSqmUrl());
                mServiceConfigPref.setSqmConnectionQualityUrl(job.getSqmConnectionQualityUrl());
                mServiceConfigPref.setSqmConnectionUrl(job.getSqmConnectionUrl());
                mServiceConfigPref.setAidFeedUrl(job.getAidFeedUrl());
                mServiceConfigPref.setOaaAuthRequestUrl(job.getOaaAuthRequestUrl());
                mServiceConfigPref.setOaaSessionStopUrl(job.getOaaSessionStopUrl());
                mServiceConfigPref.setPushRegistrationUrl(job.getPushRegistrationUrl());
                mServiceConfigPref.setPushRegistrationAckUrl(job.getPushRegistrationAckUrl());
                mServiceConfigPref.setActivationConfirmationUrl(job.getActivationConfirmationUrl());
                mServiceConfigPref.setUserAuthorizationUrl(job.getUserAuthorizationUrl());
                mServiceConfigPref.setProfileFinderUrl(job.getProfileFinderUrl());
                // These two job getters take the context, unlike the others.
                mServiceConfigPref.setSdkActivationUrl(job.getSdkActivationUrl(mContext));
                mServiceConfigPref.setSdkVoucherActivationUrl(job.getSdkVoucherActivationUrl(mContext));
                mServiceConfigPref.setWebWizardActivationUrl(job.getWebWizardActivationUrl());
                mServiceConfigPref.setDynamicCodeValidationUrl(job.getDynamicCodeValidationUrl());
                mServiceConfigPref.setDynamicTokenValidationUrl(job.getDynamicTokenValidationUrl());
                mServiceConfigPref.setActivationLoginUrl(job.getActivationLoginUrl());
                mServiceConfigPref.setActivationUpdateUrl(job.getActivationUpdateUrl());
                mServiceConfigPref.setIseelVerificationUrl(job.getIseelVerificationUrl());
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                // The completed report below is still sent, with the state COMPLETED and this flag
                // set to false.
                isSuccessful = false;
            }
            //Send the completed report after saving the urls
            CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.COMPLETED,
                    isSuccessful, "");
        }
    }

    /* ----- EVENT RECEIVER ------ */

    private class CncJobEventReceiver extends OMEventReceiver<OMCncJobEvent> {
        @Override
        public void onEvent(OMCncJobEvent event) {
            // Locks on the receiver object, so events passed to this receiver are handled one at a
            // time.
            synchronized (this) {
                // A null event is dropped without any report.
                if (event == null) {
                    return;
                }
                switch (event.getType()) {
                    case job_available:
                        // Matches the command string exactly and is case-sensitive. Jobs with any
                        // other command, and any other event types, are ignored.
                        if (event.getJob().getCommand().equals("service-config")) {
                            //Send the "inprogress" job results
                            CncJobReport.sendJobReport(event.getJob().getJobId(),
                                    CncEnumeration.EnumCncJobState.IN_PROGRESS,
                                    false, "");
                            // The job is cast to ServiceConfigJob, so a "service-config" job of
                            // another class would throw here. The IN_PROGRESS report above always
                            // goes out before the COMPLETED report sent from
                            // saveServiceConfigUrls.
                            getInstance(mContext).saveServiceConfigUrls((ServiceConfigJob) event.getJob());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
