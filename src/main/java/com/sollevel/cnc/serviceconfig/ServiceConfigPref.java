/*
 * Stores each service URL as a string in one private SharedPreferences file, with one key constant
 * per URL. Getters read a key and fall back to an empty string when it is absent. Setters open an
 * editor, put the single value and commit it straight away, so every setter call is its own
 * synchronous write. clearPref removes all keys in one commit, and getAll exposes whatever is
 * stored.
 */
package com.sollevel.cnc.serviceconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Package-private, and reached from ServiceConfig.
 */
class ServiceConfigPref {

    /**
     * Name of the preferences file. Every instance built with this name on the same context reads
     * and writes the same data.
     */
    private static final String SERVICE_CONFIG_PREF = "service_config_pref";

    /**
     * The key strings, not the constant names, are what is saved on disk. Changing a string makes
     * values stored under the old key unreachable, and a getter then returns an empty string until
     * the URL is saved again.
     */
    private static final String ACA_CREDENTIAL_CHECK_URL = "aca_credential_check_url";
    private static final String ACA_CREDENTIAL_REISSUE_URL = "aca_credential_reissue_url";
    private static final String ACA_MIGRATION_URL = "aca_migration_url";
    private static final String ACTIVATION_CONFIRMATION_URL = "activation_confirmation_url";
    private static final String ACTIVATION_LOGIN_URL = "activation_login_url";
    private static final String ACTIVATION_UPDATE_URL = "activation_update_url";
    private static final String AID_FEED_URL = "aid_feed_url";
    private static final String DIALER_ID_URL = "dialer_id_url";
    private static final String DS_REGISTRATION_URL = "ds_registration_url";
    private static final String DYNAMIC_CODE_VALIDATION_URL = "dynamic_code_validation_url";
    private static final String DYNAMIC_TOKEN_VALIDATION_URL = "dynamic_token_validation_url";
    private static final String ISEEL_VERIFICATION_URL = "iseel_verification_url";
    private static final String KRONOS_DNS = "kronos_dns";
    private static final String KRONOS_KEY_EXCHANGES_URL = "kronos_key_exchanges_url";
    /**
     * The stored key text differs from the constant's name. Readers and writers both go through
     * the constant, so the two stay in step.
     */
    private static final String KRONOS_REST_AP_QUERY_URL = "kronos_rest_ap_url";
    private static final String LOG_SERVICE_URL = "log_service_url";
    /**
     * Keys are case-sensitive, so the capital "R" is part of the key that is saved.
     */
    private static final String OAA_AUTH_REQUEST_URL = "oaa_auth_Request_url";
    private static final String OAA_SESSION_STOP_URL = "oaa_session_stop_url";
    private static final String PROFILE_FINDER_URL = "profile_finder_url";
    private static final String PUSH_REGISTRATION_ACK_URL = "push_registration_ack_url";
    private static final String PUSH_REGISTRATION_URL = "push_registration_url";
    private static final String SDK_ACTIVATION_URL = "sdk_activation_url";
    private static final String SDK_VOUCHER_ACTIVATION_URL = "sdk_voucher_activation_url";
    private static final String SQM_CLIENT_URL = "sqm_client_url";
    private static final String SQM_CONNECTION_QUALITY_URL = "sqm_connection_quality_url";
    private static final String SQM_CONNECTION_URL = "sqm_connection_url";
    private static final String SQM_URL = "sqm_url";
    private static final String USER_AUTHORIZATION_URL = "user_authorization_url";
    private static final String WEB_WIZARD_ACTIVATION_URL = "web_wizard_activation_url";

    /**
     * Opened once in the constructor and reused by every getter and setter.
     */
    private SharedPreferences mPref;

    ServiceConfigPref(Context context) {
        // MODE_PRIVATE limits the file to this app.
        mPref = context.getSharedPreferences(SERVICE_CONFIG_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in this file, including any that were not written by the setters below.
     */
    void clearPref() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.clear();
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded. That result is not checked here or in any setter.
        editor.commit();
    }

    /* ------ GETTERS ------ */
    String getAcaCredentialCheckUrl() {
        // The second argument is the default returned when the key is missing. getString throws
        // ClassCastException if a non-string value is stored under the key, but the setters only
        // ever write strings.
        return mPref.getString(ACA_CREDENTIAL_CHECK_URL, "");
    }

    String getAcaCredentialReissueUrl() {
        return mPref.getString(ACA_CREDENTIAL_REISSUE_URL, "");
    }

    String getAcaMigrationUrl() {
        return mPref.getString(ACA_MIGRATION_URL, "");
    }

    String getActivationConfirmationUrl() {
        return mPref.getString(ACTIVATION_CONFIRMATION_URL, "");
    }

    String getActivationLoginUrl() {
        return mPref.getString(ACTIVATION_LOGIN_URL, "");
    }

    String getActivationUpdateUrl() {
        return mPref.getString(ACTIVATION_UPDATE_URL, "");
    }

    String getAidFeedUrl() {
        return mPref.getString(AID_FEED_URL, "");
    }

    /**
     * Contains only the keys that have been set since the last clear. Missing URLs are absent from
     * the map rather than mapped to an empty string.
     */
    Map<String, ?> getAll() {
        return mPref.getAll();
    }

    String getDialerIdUrl() {
        return mPref.getString(DIALER_ID_URL, "");
    }

    String getDsRegistrationUrl() {
        return mPref.getString(DS_REGISTRATION_URL, "");
    }

    String getDynamicCodeValidationUrl() {
        return mPref.getString(DYNAMIC_CODE_VALIDATION_URL, "");
    }

    String getDynamicTokenValidationUrl() {
        return mPref.getString(DYNAMIC_TOKEN_VALIDATION_URL, "");
    }

    String getIseelVerificationUrl() {
        return mPref.getString(ISEEL_VERIFICATION_URL, "");
    }

    /**
     * Read and written like the other entries, although the stored value is named as a DNS entry
     * rather than a URL.
     */
    String getKronosDns() {
        return mPref.getString(KRONOS_DNS, "");
    }

    String getKronosKeyExchangesUrl() {
        return mPref.getString(KRONOS_KEY_EXCHANGES_URL, "");
    }

    String getKronosRestApQueryUrl() {
        return mPref.getString(KRONOS_REST_AP_QUERY_URL, "");
    }

    String getLogServiceUrl() {
        return mPref.getString(LOG_SERVICE_URL, "");
    }

    String getOaaAuthRequestUrl() {
        return mPref.getString(OAA_AUTH_REQUEST_URL, "");
    }

    String getOaaSessionStopUrl() {
        return mPref.getString(OAA_SESSION_STOP_URL, "");
    }

    String getProfileFinderUrl() {
        return mPref.getString(PROFILE_FINDER_URL, "");
    }

    String getPushRegistrationAckUrl() {
        return mPref.getString(PUSH_REGISTRATION_ACK_URL, "");
    }

    String getPushRegistrationUrl() {
        return mPref.getString(PUSH_REGISTRATION_URL, "");
    }

    String getSdkActivationUrl() {
        return mPref.getString(SDK_ACTIVATION_URL, "");
    }

    String getSdkVoucherActivationUrl() {
        return mPref.getString(SDK_VOUCHER_ACTIVATION_URL, "");
    }

    String getSqmClientUrl() {
        return mPref.getString(SQM_CLIENT_URL, "");
    }

    String getSqmConnectionQualityUrl() {
        return mPref.getString(SQM_CONNECTION_QUALITY_URL, "");
    }

    String getSqmConnectionUrl() {
        return mPref.getString(SQM_CONNECTION_URL, "");
    }

    String getSqmUrl() {
        return mPref.getString(SQM_URL, "");
    }

    String getUserAuthorizationUrl() {
        return mPref.getString(USER_AUTHORIZATION_URL, "");
    }

    String getWebWizardActivationUrl() {
        return mPref.getString(WEB_WIZARD_ACTIVATION_URL, "");
    }

    /* ------ SETTERS ------- */
    void setAcaCredentialCheckUrl(String url) {
        // A fresh editor per setter means saving N URLs does N separate commits to disk, rather
        // than one batched write.
        SharedPreferences.Editor editor = mPref.edit();
        // Putting a null url is treated by SharedPreferences as removing the key, so the matching
        // getter then returns an empty string.
        editor.putString(ACA_CREDENTIAL_CHECK_URL, url);
        // Because commit is synchronous, a value is readable by the getters as soon as this
        // returns.
        editor.commit();
    }

    void setAcaCredentialReissueUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ACA_CREDENTIAL_REISSUE_URL, url);
        editor.commit();
    }

    void setAcaMigrationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ACA_MIGRATION_URL, url);
        editor.commit();
    }

    void setActivationConfirmationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ACTIVATION_CONFIRMATION_URL, url);
        editor.commit();
    }

    void setActivationLoginUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ACTIVATION_LOGIN_URL, url);
        editor.commit();
    }

    void setActivationUpdateUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ACTIVATION_UPDATE_URL, url);
        editor.commit();
    }

    void setAidFeedUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(AID_FEED_URL, url);
        editor.commit();
    }

    void setDialerIdUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(DIALER_ID_URL, url);
        editor.commit();
    }

    void setDsRegistrationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(DS_REGISTRATION_URL, url);
        editor.commit();
    }

    void setDynamicCodeValidationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(DYNAMIC_CODE_VALIDATION_URL, url);
        editor.commit();
    }

    void setDynamicTokenValidationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(DYNAMIC_TOKEN_VALIDATION_URL, url);
        editor.commit();
    }

    void setIseelVerificationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ISEEL_VERIFICATION_URL, url);
        editor.commit();
    }

    /**
     * The parameter is called url, but whatever string it holds is stored as it is under
     * KRONOS_DNS.
     */
    void setKronosDns(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(KRONOS_DNS, url);
        editor.commit();
    }

    void setKronosKeyExchangesUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(KRONOS_KEY_EXCHANGES_URL, url);
        editor.commit();
    }

    void setKronosRestApQueryUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(KRONOS_REST_AP_QUERY_URL, url);
        editor.commit();
    }

    void setLogServiceUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(LOG_SERVICE_URL, url);
        editor.commit();
    }

    void setOaaAuthRequestUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(OAA_AUTH_REQUEST_URL, url);
        editor.commit();
    }

    void setOaaSessionStopUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(OAA_SESSION_STOP_URL, url);
        editor.commit();
    }

    void setProfileFinderUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PROFILE_FINDER_URL, url);
        editor.commit();
    }

    void setPushRegistrationAckUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PUSH_REGISTRATION_ACK_URL, url);
        editor.commit();
    }

    void setPushRegistrationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PUSH_REGISTRATION_URL, url);
        editor.commit();
    }

    /**
     * No "{version}" replacing happens at this layer. Any token in the value is stored as it is
     * and only resolved in ServiceConfig's getters.
     */
    void setSdkActivationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(SDK_ACTIVATION_URL, url);
        editor.commit();
    }

    void setSdkVoucherActivationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(SDK_VOUCHER_ACTIVATION_URL, url);
        editor.commit();
    }

    void setSqmClientUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(SQM_CLIENT_URL, url);
        editor.commit();
    }

    void setSqmConnectionQualityUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(SQM_CONNECTION_QUALITY_URL, url);
        editor.commit();
    }

    void setSqmConnectionUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(SQM_CONNECTION_URL, url);
        editor.commit();
    }

    void setSqmUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(SQM_URL, url);
        editor.commit();
    }

    void setUserAuthorizationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(USER_AUTHORIZATION_URL, url);
        editor.commit();
    }

    /**
     * Follows the same edit, put and commit steps as every setter above. A new key needs a
     * constant, a getter and a setter here, plus the matching calls in ServiceConfig.
     */
    void setWebWizardActivationUrl(String url) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(WEB_WIZARD_ACTIVATION_URL, url);
        editor.commit();
    }
}
