/*
 * Persists SDK settings in the default SharedPreferences and a few separate preference files. The
 * constructor caches activation state and mode, client and config flags, the notification UUID and
 * the pending ad record; setters update field and store with a synchronous commit, and most
 * getters read the store each time. Network lists are ':'-joined base64 entries, and the Themis
 * key is saved encrypted beside its byte-swapped secret. For client IDs, getClientID posts to a
 * main-looper Handler, retrieveClientID asks DialerIdRetriever, and the reply is posted back,
 * stored and broadcast.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.R;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.themis.ThemisKey;
import com.sollevel.util.Base16;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All SDK preferences are saved here.
 */
public class ApplicationPrefs {

    private static final String TAG = "OM.ApplicationPrefs";

    /**
     * Context taken from the first getInstance call; used for system services, resources and the
     * separately named preference files.
     */
    private Context mContext;

    /**
     * The app's default preference store. Every key here without its own file name lives in it,
     * including the client ID written by the static setClientID.
     */
    private final SharedPreferences mDefaultSharedPreferences;

    /**
     * Latched by isWiFiOnly: once a phone type of NONE is seen, it stays true for the life of this
     * instance.
     */
    private boolean isWifiOnly;
    /**
     * Both simulation flags are loaded in the constructor and replaced by simulate(). isWiFiOnly
     * ORs in the first one, and isPreFroyo returns the second one as it is.
     */
    private boolean mSimulateWifiOnly;
    private boolean mSimulateEclair;
    private boolean mIsClientActive;
    private boolean mIsConfigUpdated;
    /**
     * These three debug flags are written by their setters but never loaded in the constructor, so
     * each new instance starts with all three false whatever the store holds.
     */
    private boolean mShowFHISDebugSetting;
    private boolean mFHISDebugSettingsON;
    private boolean mDSDebugSetting;
    private int mAppDataVersion;
    /**
     * Activation state index 0 to 3, named by getAppActivatedStateString. getClientID, isSuspended
     * and setLastDemeterUploadTime branch on its raw values.
     */
    private int mAppActivatedState;
    private String mNotificationUUID;
    // JSON log counter preference store
    private static final String JSON_LOG_PREF_STORE = "log_pref";
    /**
     * Cached copy of the pending ad record payload, kept in step with the store by
     * savePendingAidRecord and clearAidRecord.
     */
    private String mAdRecordJson;
    private String mActivationMode;

    /**
     * Pattern used by getLastProfileUpdate, which renders it in GMT.
     */
    public static final String LAST_UPDATE_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * Pattern used by getProfileUpdate in the default time zone; the trailing Z prints the zone
     * offset, such as +0000.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final String LAST_UPDATE = "lastupdate";
    /**
     * Returned by getClientID while the activation state is 0.
     */
    public static final String ANONYMIZE_DIALER_ID = "00001";
    /**
     * Default for the stored dialer ID; isDefaultClientId and getValidClientId both treat it as no
     * ID yet.
     */
    public static final String DEFAULT_DIALER_ID = "00000";

    /**
     * Lazily created by getInstance, which does no locking.
     */
    private static ApplicationPrefs mInstance = null;
    /**
     * Holder of the main-looper handler. getHandler creates it once and reuses it for every later
     * message.
     */
    private static PreferencesHandler mHandler = null;

    //prefs keys
    private static final String FIRST_LAUNCH_DONE_FLAG = "FirstLaunchDone";
    private static final String SIMULATE_WIFI_ONLY = "SimulateWifiOnly";
    private static final String SIMULATE_ECLAIR = "SimulateEclair";
    private static final String APP_DATA_VERSION_CODE = "app_data_version";
    private static final String CLIENT_ACTIVATED = "client_activated";
    private static final String ACTIVATED_STATE = "activated_state";
    private static final String ACTIVATION_MODE = "activation_mode";
    private static final String CONFIG_UPDATED = "config_updated";
    private static final String CERT_SUFFIX = "8021x_cert_suffix";
    public static final String ACTIVE_PREFERENCE_PROFILE_ID = "preference_profile_id"; // cached preference profile id
    private static final String CFC_REGCHECK_TS = "cfc_regcheck_ts"; // timestamp of latest CFC registry check
    private static final String ACA_MIGRATION_ATTEMPT_TS = "aca_migration_attempt_ts";
    private static final String THEMIS_PROBE_CACHE_TS = "THEMIS_PROBE_CACHE_TS";
    private static final String CLIENT_BASE_VERSION = "client_base_version";
    private static final String ONNET_SUCCESS_COUNTER = "onnet_success_counter"; // on-net success counter
    private static final String ONNET_FAILURE_COUNTER = "onnet_failure_counter"; // on-net failure counter
    private static final String LAST_ONNET_SENT_CAL = "last_onnet_sent_cal";
    private static final String ONNET_SUCCESS_MAC_ADDRS = "onnet_success_mac_addrs";
    private static final String ONNET_FAILURE_MAC_ADDRS = "onnet_failure_mac_addrs";
    private static final String GUID = "GUID";
    private static final String DS_DEBUG_MODE = "ds_debug_mode";
    private static final String FHIS_DEBUG_MODE = "fhis_debug_mode";
    private static final String FHIS_DEBUG_SETTING = "fhis_debug_setting";
    public static final String DIALER_ID = "dialerId";
    /**
     * Bundle key that carries a received ID from the retriever callback to the handler.
     */
    private static final String DIALER_DATA_KEY = "dialer_data_key";
    private static final String DELIMITER = ":";
    private static final String LAST_BUNDLE_EXTRACTED = "last_bundle_extracted";
    private static final String EAP_NETWORKS = "eap_networks";
    /**
     * Name of the separate preference file holding the EAP list; each network list below pairs a
     * key with its own file name.
     */
    private static final String EAP_NETWORKS_FILENAME = "eap_networks_pref";
    private static final String EXCLUSIVE_NETWORKS = "exclusiveNetworks";
    /**
     * The plain file holds a JSON array string, while the Ex file holds ':'-joined base64 entries.
     */
    private static final String EXCLUSIVE_FILENAME = "exclusivesPref";
    private static final String EXCLUSIVE_NETWORKS_EX = "exclusiveNetworksEx";
    private static final String EXCLUSIVE_FILENAME_EX = "exclusivesPrefEx";
    private static final String PREFERRED_NETWORKS = "preferred_networks";
    private static final String PREFERRED_FILENAME = "preferred_pref";
    private static final String WIFI_RX_KEY = "wifi_rx";
    private static final String CELLULAR_RX_KEY = "cellular_rx";
    private static final String WIFI_TX_KEY = "wifi_tx";
    private static final String CELLULAR_TX_KEY = "cellular_tx";
    private static final String LAST_DEMETER_UPLOAD = "last_demeter_upload";
    private static final String APP_VERSION_CODE = "AppVersionCode";
    private static final String WIFI_IP_REPORTING = "wifi_ip_reporting";
    private static final String SDK_KEY = "sdk_key";
    private static final String THEMIS_KEY = "themis_key";
    private static final String THEMIS_UUID = "themis_uuid";
    private static final String RTN_KEY = "rtn_key";
    private static final String RTN_KEY_META = "rtn_key_meta";
    private static final String RTN_KEY_DIALERCOUNTER = "rtn_key_dialercounter";
    private static final String ENTROPY_FOR_RTN = "entropy_string";
    private static final String LAST_SUCCESSFUL_ACT_TOKEN = "last_successful_act_token";
    private static final String ERRORCODE_BSSID = "errorcode_bssid";
    private static final String DEVICE_STATUS = "device_status";
    private static final String REFERRER_ACTIVATION_TOKEN = "referrer_activation_token";
    private static final String SHOW_ACCOUNT_SETTINGS = "show_account_settings";
    private static final String SESSION_LIMIT_TIMEOUT = "session_limit_timeout";
    private static final String SDK_BASE_VERSION = "sdk_base_version";
    private static final String NOTIFICATION_UUID = "notification_uuid";
    private static final String PRE_SUSPENSION_STATE = "pre_suspension_state";
    private static final String ENTROPY_FOR_THEMIS = "themis_entropy_string";
    private static final String LAST_DB_MAINTENANCE_TS = "last_db_maintenance_ts";
    private static final String JSON_LOG_DNCS = "json_log_dncs";
    private static final String PERFORMING_SILENT_PROVISION = "performing_silent_provision";
    private static final String ACA_REISSUE_ATTEMPT_TS = "aca_reissue_attempt_ts";
    private static final String AD_RECORD_POST_STATUS = "AD_RECORD_POST_STATUS";

    //
    // Following are message types for the Handler
    //
    // Message type used to retrieve client ID from the server
    // via the DialerIdRetriever interface
    private static final int HMSG_RETRIEVE_CLIENT_ID = 1;
    // Message type indicating that we have received the client ID
    // from the server via the DialerIdRetriever interface
    private static final int HMSG_RECEIVED_CLIENT_ID = 2;

    // Tracks the state of a request for a client ID from the server.
    private static EnumClientIdState mClientIdState = EnumClientIdState.INIT;

    /**
     * Enumeration type used to track the state of requesting a client ID.
     */
    public enum EnumClientIdState {
        /**
         * Starting state, and also the state restored by retrieveClientID when the dialer ID URL
         * is empty.
         */
        INIT,
        RETRIEVING_CLIENT_ID,
        RECEIVED_CLIENT_ID,
    }

    /**
     * A handler used to process messages from threads that retrieve dialer ID.
     * The handler object is obtained via {@link #getHandler}.
     */
    private static class PreferencesHandler {
        /**
         * Static and set by the constructor. getHandler builds only one PreferencesHandler, so
         * this holds the context passed on that first call.
         */
        private static Context mContext;

        public PreferencesHandler(Context c) {
            mContext = c;
        }

        /**
         * Send a message to the handler. This version of sendMessage()
         * cannot be used to pass in additional data to the message.
         * If additional data needs to be passed, then use the version
         * of {@link sendMessage} that takes a Message parameter.
         *
         * @param aMsgType An integer indicating the type of the message
         */
        void sendMessage(int aMsgType) {
            // Delegates to the static main-looper handler, so the message is handled on the UI
            // thread no matter which thread calls this.
            mHandler.sendEmptyMessage(aMsgType);
        }

        /**
         * Send a pre-constructed message to the handler.
         * The caller should construct the message with the appropriate data
         * and then call this.
         *
         * @param msg The constructed message to be sent to handler's Queue
         */
        void sendMessage(android.os.Message msg) {
            mHandler.sendMessage(msg);
        }

        // handy way to ensure handler code executes on the
        // main event loop of UI thread
        static Handler mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(android.os.Message aMsg) {

                // Runs on the main thread. Both cases then reach super.handleMessage, which does
                // nothing for a plain Handler.
                switch (aMsg.what) {

                    case HMSG_RECEIVED_CLIENT_ID: {
                        // The ID arrives in the Bundle under DIALER_DATA_KEY, packed by
                        // handleReceivedDialerId in retrieveClientID.
                        Bundle data = aMsg.getData();
                        String dialerId = data.getString(DIALER_DATA_KEY);
                        // A null or empty ID is dropped, with nothing stored or broadcast.
                        if (!StringUtil.isNullOrEmpty(dialerId)) {
                            // The ID is stored before both notifications, so listeners reacting to
                            // the local broadcast or the EventCenter event can already read it.
                            setClientID(mContext, dialerId);
                            Intent i = new Intent();
                            i.setAction("com.iPass.OpenMobile.ClientIDReceived");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                            Log.i(TAG, String.format("Retrieved dialer ID [%s]", dialerId));
                            EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent(dialerId));
                        }
                        break;
                    }

                    case HMSG_RETRIEVE_CLIENT_ID: {
                        // The request is started here on the main thread; retrieveClientID builds
                        // the query and hands it to DialerIdRetriever.
                        ApplicationPrefs mAppPrefs = ApplicationPrefs.getInstance(mContext);
                        mAppPrefs.retrieveClientID();
                        break;
                    }

                    default:
                        break;
                }
                super.handleMessage(aMsg);

            }
        };
    }

    /**
     * Returns the handler used for client ID retrieval, creating it on first use.
     *
     * @return the preferences handler
     */
    private PreferencesHandler getHandler(Context context) {
        // Only the first call creates the holder; later calls ignore their context argument.
        if (mHandler == null) {
            mHandler = new PreferencesHandler(context);
        }
        return mHandler;
    }

    public boolean isDefaultClientId() {
        // Only the exact default "00000" counts as missing here. Unlike getValidClientId, this
        // does not check the ID format.
        String dialerId = mDefaultSharedPreferences.getString(DIALER_ID, DEFAULT_DIALER_ID);
        if (dialerId.equals(DEFAULT_DIALER_ID)) {
            Log.i(TAG, "client id not available");
            return true;
        }
        return false;
    }

    public String getValidClientId() {
        String dialerId = mDefaultSharedPreferences.getString(DIALER_ID, DEFAULT_DIALER_ID);
        // Returns null for the default or for any ID that DialerIdRetriever rejects, so callers
        // get either a usable ID or null.
        if (dialerId.equals(DEFAULT_DIALER_ID) || !DialerIdRetriever.isValidDialerId(dialerId)) {
            Log.i(TAG, "client id not available");
            return null;
        }
        return dialerId;
    }

    /**
     * Retrieve this application's preferences
     *
     * @param context the caller's application context, if any.
     * @return the application prefs object configured for this application
     */
    public static ApplicationPrefs getInstance(Context context) {
        // The context of the first call is kept, and contexts passed to later calls are ignored.
        if (mInstance == null) {
            mInstance = new ApplicationPrefs(context);
        }
        return mInstance;
    }

    private static final String HSF_GOOGLE_API_KEY = "hsf_google_api_key";

    /**
     * Only the values held as fields are read here; the other getters read the store on every
     * call.
     */
    private ApplicationPrefs(Context context) {
        mContext = context;
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSimulateEclair = mDefaultSharedPreferences.getBoolean(SIMULATE_ECLAIR, false);
        mSimulateWifiOnly = mDefaultSharedPreferences.getBoolean(SIMULATE_WIFI_ONLY, false);
        mIsClientActive = mDefaultSharedPreferences.getBoolean(CLIENT_ACTIVATED, false);
        mIsConfigUpdated = mDefaultSharedPreferences.getBoolean(CONFIG_UPDATED, false);
        mAppDataVersion = mDefaultSharedPreferences.getInt(APP_DATA_VERSION_CODE, 0);
        mAppActivatedState = mDefaultSharedPreferences.getInt(ACTIVATED_STATE, 0);
        mNotificationUUID = mDefaultSharedPreferences.getString(NOTIFICATION_UUID, null);
        mAdRecordJson = mDefaultSharedPreferences.getString(AD_RECORD_POST_STATUS, null);
        mActivationMode = mDefaultSharedPreferences.getString(ACTIVATION_MODE, null);
    }

    /**
     * Updates both fields at once and persists both flags in one commit, so they also apply to a
     * later instance.
     */
    public void simulate(boolean simulateWifiOnly, boolean simulateEclair) {
        mSimulateWifiOnly = simulateWifiOnly;
        mSimulateEclair = simulateEclair;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(SIMULATE_WIFI_ONLY, mSimulateWifiOnly);
        editor.putBoolean(SIMULATE_ECLAIR, mSimulateEclair);
        editor.commit();
    }

    public boolean isPreFroyo() {
        return mSimulateEclair;
    }

    public boolean isWiFiOnly() {
        // Check for WiFi only devices (no telephony radio).
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony radio reports PHONE_TYPE_NONE. The flag is only ever set,
        // never cleared, so the result can move from false to true but not back.
        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isWifiOnly = true;
        }
        // Either a real WiFi-only device or the simulated flag makes this true.
        return (isWifiOnly || mSimulateWifiOnly);
    }

    @Deprecated
    public void setClientActivated(boolean isClientActive) {
        this.mIsClientActive = isClientActive;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(CLIENT_ACTIVATED, mIsClientActive);
        editor.commit();
    }

    /**
     * Sets the activation state of the app.
     *
     * @param state the new activation state
     */
    public void setActivatedState(int state) {
        // Logs the readable name first; for example, state 3 logs ACTIVATED_SUSPENDED.
        Log.i(TAG, "setActivatedState=" + getAppActivatedStateString(state));
        // The field changes before the commit, and the commit's result is not checked, so
        // getAppActivatedState returns the new value either way.
        mAppActivatedState = state;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(ACTIVATED_STATE, mAppActivatedState);
        editor.commit();
    }

    /**
     * Returns the activation state of the app.
     */
    public int getAppActivatedState() {
        return mAppActivatedState;
    }

    public void setActivationMode(String mActivationMode) {
        this.mActivationMode = mActivationMode;
        mDefaultSharedPreferences.edit().putString(ACTIVATION_MODE, mActivationMode).commit();
    }

    public String getActivationMode() {
        return mActivationMode;
    }

    public static String getAppActivatedStateString(int state) {
        // The array index equals the state value: 0 NOT_ACTIVATED, 1 ACTIVATED_DEFAULT, 2
        // ACTIVATED_COMPLETE, 3 ACTIVATED_SUSPENDED.
        String[] states = new String[] {"NOT_ACTIVATED", "ACTIVATED_DEFAULT", "ACTIVATED_COMPLETE", "ACTIVATED_SUSPENDED"};
        // Anything outside 0 to 3, such as -1 or 4, returns "?" instead of throwing.
        if (state >= 0 && state < states.length) {
            return states[state];
        }
        return "?";
    }

    public boolean isClientActivated() {
        return mIsClientActive;
    }

    /**
     * Sets whether the configuration update has been completed successfully.
     *
     * @param isUpdated whether or not the update has been completed
     */
    public void setConfigUpdated(boolean isUpdated) {
        mIsConfigUpdated = isUpdated;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(CONFIG_UPDATED, mIsConfigUpdated);
        editor.commit();
    }

    /**
     * Returns true when the configuration update has been completed successfully.
     */
    public boolean isConfigUpdated() {
        return mIsConfigUpdated;
    }

    /**
     * The expected version code for app specific settings and data.
     *
     * @return version code of latest application data
     */
    @Deprecated
    public int getAppDataVersionCode() {
        return mAppDataVersion;
    }

    /**
     * Sets application data version code.
     *
     * @param version the new application data version code
     */
    @Deprecated
    public void setAppDataVersionCode(int version) {
        mAppDataVersion = version;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(APP_DATA_VERSION_CODE, mAppDataVersion);
        editor.commit();
    }

    /**
     * Reads the installed package's versionCode. Any failure is logged and 0 is returned, and
     * storeCurrentAppVersionCode then persists that 0 as it is.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getApplicationInfo().packageName, 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        Log.i(TAG, "Application Data Version:" + versionCode);
        return versionCode;
    }

    public boolean isFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(mContext);
        // The flag defaults to false, so a fresh or cleared store reports a first launch until
        // setFirstLaunchDone runs.
        return !mDefaultSharedPreferences.getBoolean(FIRST_LAUNCH_DONE_FLAG, false);
    }

    public void setFirstLaunchDone() {
        PreferenceManager.getDefaultSharedPreferences(mContext);
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(FIRST_LAUNCH_DONE_FLAG, true);
        editor.commit();
        // The event is dispatched only after the commit, so its handlers already see
        // isFirstLaunch() as false.
        com.sollevel.eventcenter.EventManager.getInstance().dispatchEvent(new com.sollevel.eventcenter.FirstLaunchActionsCompleted());
    }

    public void clearFirstLaunchFlag() {
        Editor editor = mDefaultSharedPreferences.edit();
        // Removing the key, rather than writing false, returns isFirstLaunch to its default answer
        // of true.
        editor.remove(FIRST_LAUNCH_DONE_FLAG);
        editor.commit();
    }

    public long getSuffix() {
        Editor editor = mDefaultSharedPreferences.edit();
        // Reads, increments and writes back. With nothing stored the first call returns 1 and the
        // next returns 2, and the counter persists across instances.
        long suffix = mDefaultSharedPreferences.getLong(CERT_SUFFIX, 0) + 1;
        editor.putLong(CERT_SUFFIX, suffix);
        editor.commit();
        return suffix;
    }

    /**
     * Last Successful activation token
     *
     * @param activationToken the activation token
     */
    public void setLastSuccessfulActivationToken(String activationToken) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(LAST_SUCCESSFUL_ACT_TOKEN, activationToken);
        editor.commit();
    }

    /**
     * returns the last successful activation token
     *
     * @return the last successful activation token
     */
    public String getLastSuccessfulActivationToken() {
        // Returns an empty string, not null, when no token has been saved.
        return mDefaultSharedPreferences.getString(LAST_SUCCESSFUL_ACT_TOKEN, "");
    }

    /**
     * Get the cached configuration profile identifier.
     *
     * @return the configuration profile ID
     */
    public String getActivePreferenceProfileIdID() {
        // Returns null when no profile ID has been cached.
        return mDefaultSharedPreferences.getString(ACTIVE_PREFERENCE_PROFILE_ID, null);
    }

    public void setActivePreferenceProfileIdID(String aPreferenceProfileID) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(ACTIVE_PREFERENCE_PROFILE_ID, aPreferenceProfileID);
        editor.commit();
    }

    public long getCfcRegCheckTs() {
        return mDefaultSharedPreferences.getLong(CFC_REGCHECK_TS, 0);
    }

    public void saveCfcRegCheckTS(long ts) {
        // Zero and negative timestamps are ignored, so this method cannot reset the stored value.
        if (ts > 0) {
            Editor editor = mDefaultSharedPreferences.edit();
            editor.putLong(CFC_REGCHECK_TS, ts);
            editor.commit();
        }
    }

    public boolean allowThemisProbe() {
        // Comes from a bundled boolean resource rather than from preferences, so nothing in this
        // class can change it at run time.
        return mContext.getResources().getBoolean(R.bool.allow_themis_probe);
    }

    public boolean isDefaultBundle() {
        return mContext.getResources().getBoolean(R.bool.default_bundle);
    }

    public int getClientBaseVersion() {
        return mDefaultSharedPreferences.getInt(CLIENT_BASE_VERSION, 0);
    }

    public void setClientBaseVersion(int version) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(CLIENT_BASE_VERSION, version);
        editor.commit();
    }

    public int getOnNetCounter(boolean success) {
        // true selects the success key and false the failure key; the MAC address methods below
        // pick their keys the same way.
        String prefName = (success == true ? ONNET_SUCCESS_COUNTER : ONNET_FAILURE_COUNTER);
        return (mDefaultSharedPreferences.getInt(prefName, 0));
    }

    public void setOnNetCounter(boolean success, int counter) {
        String prefName = (success == true ? ONNET_SUCCESS_COUNTER : ONNET_FAILURE_COUNTER);

        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(prefName, counter);
        editor.commit();
    }

    public String getOnNetMacAddrs(boolean success) {
        String prefName = (success == true ? ONNET_SUCCESS_MAC_ADDRS : ONNET_FAILURE_MAC_ADDRS);
        // Returns an empty string when nothing is stored.
        return (mDefaultSharedPreferences.getString(prefName, ""));
    }

    public void setOnNetMacAddrs(boolean success, String macAddrs) {
        String prefName = (success == true ? ONNET_SUCCESS_MAC_ADDRS : ONNET_FAILURE_MAC_ADDRS);
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(prefName, macAddrs);
        editor.commit();

    }

    /**
     * Removes only the list selected by success; the other list and both counters are left as they
     * are.
     */
    public void removeOnNetMacAddrs(boolean success) {
        String prefName = (success == true ? ONNET_SUCCESS_MAC_ADDRS : ONNET_FAILURE_MAC_ADDRS);
        Editor editor = mDefaultSharedPreferences.edit();
        editor.remove(prefName);
        editor.commit();
    }

    public String getDeviceId() {
        // Stored under the key GUID, and null until setDeviceId writes it.
        return mDefaultSharedPreferences.getString(GUID, null);
    }

    public void setDeviceId(String id) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(GUID, id);
        editor.commit();
    }

    public boolean isDSDebugModeON() {
        return mDSDebugSetting;
    }

    public void setDSDebugMode(boolean enabled) {
        mDSDebugSetting = enabled;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(DS_DEBUG_MODE, mDSDebugSetting);
        editor.commit();
    }

    public boolean isFhisDebugModeON() {
        return mFHISDebugSettingsON;
    }

    public boolean showFhisDebugSettings() {
        return mShowFHISDebugSetting;
    }

    public void showFhisDebugSetting(boolean enabled) {
        mShowFHISDebugSetting = enabled;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(FHIS_DEBUG_SETTING, mShowFHISDebugSetting);
        editor.commit();
    }

    public void setFhisDebugModeON(boolean enabled) {
        mFHISDebugSettingsON = enabled;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(FHIS_DEBUG_MODE, mFHISDebugSettingsON);
        editor.commit();
    }

    /**
     * Static so the main-looper handler can store an ID without an instance. It writes to the same
     * default store that mDefaultSharedPreferences reads.
     */
    public static void setClientID(Context context, String aClientID) {
        SharedPreferences defaultSharedPrefences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = defaultSharedPrefences.edit();
        editor.putString(DIALER_ID, aClientID);
        editor.commit();
    }

    /**
     * Return Dialer ID if available,
     * else trigger background code to download it
     */
    public String getClientID() {
        // "00000" is the default when no ID has been stored.
        String dialerID = mDefaultSharedPreferences.getString(DIALER_ID, DEFAULT_DIALER_ID);

        int state = getAppActivatedState();
        // State 2 (ACTIVATED_COMPLETE) with a missing or malformed ID starts a fetch but still
        // returns the stored value, for example "00000". Only a later call sees the fetched ID.
        if ((isDefaultClientId() || !DialerIdRetriever.isValidDialerId(dialerID)) && state == 2) {
            // With auto-assigned credentials, this asks for an ACA reissue through EventCenter
            // instead of fetching the dialer ID.
            if (UserPref.getInstance(mContext).isAutoAssignedCredentials()) {
                Log.i("Client has ACA creds, but client is retrieving dialer id- sending re-issue request");
                EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            } else {
                // Posts to the main-looper handler, which calls retrieveClientID; repeated posts
                // while a request is active are dropped by the state check there.
                getHandler(mContext).sendMessage(HMSG_RETRIEVE_CLIENT_ID);
                Log.i(TAG, "Getting dialer id from server.");
            }

        } else if (state == 1) {
            // State 1 (ACTIVATED_DEFAULT) returns the secured device ID instead of any stored
            // dialer ID.
            dialerID = DeviceInfo.getSecuredDeviceId(mContext);
        } else if (state == 0) {
            // State 0 (NOT_ACTIVATED) returns "00001". State 3, and state 2 with a valid ID, fall
            // through and return the stored value.
            dialerID = ANONYMIZE_DIALER_ID;
        }
        return dialerID;
    }

    /**
     * retrieve client ID with DialerIdRetriever interface
     */
    private void retrieveClientID() {
        // The lock on this instance and the static mClientIdState together allow one request at a
        // time. Once the state is RETRIEVING_CLIENT_ID or RECEIVED_CLIENT_ID, further calls return
        // without sending a request. After that, the state changes only through the setState
        // callback below, or back to INIT when there is no dialer id URL to ask yet.
        synchronized (this) {
            if (mClientIdState == EnumClientIdState.RETRIEVING_CLIENT_ID || mClientIdState == EnumClientIdState.RECEIVED_CLIENT_ID) {
                Log.i(TAG, "state: " + mClientIdState.toString());
                return;
            }
            mClientIdState = EnumClientIdState.RETRIEVING_CLIENT_ID;

            // Read inside the lock after the state is already RETRIEVING_CLIENT_ID, so a second
            // call made during this setup also returns early.
            String dialerIdUrl = Config.getInstance(mContext).getDialerIdUrl();

            if (StringUtil.isNullOrEmpty(dialerIdUrl)) {
                Log.e(TAG, "invalid dialer id URL");
                mClientIdState = EnumClientIdState.INIT;
                return;
            }

            // Builds a query string such as lang=en_US&targetclass=...&targetplatform=Android.
            // Values are URL-encoded by AppendRequestParam, and only manufacturer and model also
            // pass through StringUtil.XmlEscape.
            StringBuilder sb = new StringBuilder();
            AppendRequestParam(sb, "lang", Locale.getDefault().toString());
            AppendRequestParam(sb, "targetclass", mContext.getString(R.string.target_class));
            AppendRequestParam(sb, "targetplatform", "Android");
            AppendRequestParam(sb, "prodname", mContext.getString(R.string.entity_name));
            AppendRequestParam(sb, "prodversion", mContext.getString(R.string.ipass_internal_version_number));
            // The guid sent is the secured device ID from DeviceInfo, not the GUID preference
            // written by setDeviceId.
            AppendRequestParam(sb, "guid", DeviceInfo.getSecuredDeviceId(mContext));
            AppendRequestParam(sb, "profile", Config.getInstance(mContext).getProfileID());
            AppendRequestParam(sb, "customer", Config.getInstance(mContext).getCompanyID());
            AppendRequestParam(sb, "manufacturer", StringUtil.XmlEscape(Build.MANUFACTURER));
            AppendRequestParam(sb, "model", StringUtil.XmlEscape(Build.MODEL));
            // A null activation email is sent as the literal text null, because AppendRequestParam
            // formats null values with %s.
            AppendRequestParam(sb, "emailaddress", UserPref.getInstance(mContext).getActivationEmail());

            // The third argument comes from a string resource. The same URL goes to the
            // constructor here and, with the query appended, to getDialerId below.
            DialerIdRetriever dialerRetriever = new DialerIdRetriever(dialerIdUrl, "application/text",
                    mContext.getResources().getString(R.string.aca_key_value));

            // The anonymous IDialerIdMgr lets the retriever read the current ID and the static
            // request state, and routes a received ID back through the handler.
            dialerRetriever.getDialerId(dialerIdUrl + "?" + sb.toString(), 0, new DialerIdRetriever.IDialerIdMgr() {

                @Override
                public String getDialerId() {
                    // This goes through getClientID, so in state 2 without a valid ID the call can
                    // also post another retrieve message.
                    return (ApplicationPrefs.this.getClientID());
                }

                @Override
                public void setState(EnumClientIdState state) {
                    mClientIdState = state;
                }

                @Override
                public EnumClientIdState getState() {
                    return mClientIdState;
                }

                @Override
                public void handleReceivedDialerId(String aDialerId) {

                    // The ID is posted rather than stored here, so storing and broadcasting happen
                    // on the main thread whichever thread the retriever calls back on.
                    android.os.Message msg = new android.os.Message();
                    msg.what = HMSG_RECEIVED_CLIENT_ID;

                    Bundle data = new Bundle();
                    data.putString(DIALER_DATA_KEY, aDialerId);

                    msg.setData(data);

                    getHandler(mContext).sendMessage(msg);
                }
            });
        }
    }

    /**
     * URL-encodes the value as UTF-8 and appends name=value, putting '&' before every pair except
     * the first.
     */
    private void AppendRequestParam(StringBuilder sb, String name, String value) {
        String textValue;
        String encodedValue = value;
        try {
            if (value != null) {
                // URLEncoder turns spaces into '+' and reserved characters into %XX escapes; for
                // example, "Pixel 7" becomes "Pixel+7".
                encodedValue = URLEncoder.encode(value, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support; if this branch is reached anyway, the raw value is
            // used.
            Log.e(TAG, "Exception", e.getMessage());
        }
        // A null value is formatted as the text null, giving name=null.
        textValue = String.format("%s=%s", name, encodedValue);
        // With an empty builder, ("lang", "en_US") gives lang=en_US; a following ("model", "X1")
        // then adds &model=X1.
        if (sb.length() == 0) {
            sb.append(textValue);
        } else {
            sb.append("&" + textValue);
        }
    }

    /**
     * Gets the list of network names to be excluded from auto connect
     *
     * @return List of Exclude networks
     */
    @Deprecated
    public List<String> retriveExclusiveNetworks() {
        Log.i(TAG, "retriveExclusiveNetworks()");
        List<String> exclusivelist = new ArrayList<String>();
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME, Context.MODE_PRIVATE);
        // Old format: a JSON array string, with "[]" as the default when nothing is stored.
        String exclusivesString = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");
        try {
            JSONArray excludes = new JSONArray(exclusivesString);
            for (int i = 0; i < excludes.length(); i++) {
                String s = excludes.getString(i);
                exclusivelist.add(s);
            }
        } catch (JSONException e) {
            // A malformed stored string yields an empty list, and the error is only logged.
            Log.e(TAG, "retriveExclusiveNetwork exception to parse");
        }

        Log.i(TAG, "exclusivelist: " + exclusivelist.toString());
        return exclusivelist;
    }

    /**
     * Gets the list of network names to be excluded from auto connect, decoded
     * from the stored base64 entries
     *
     * @return List of Exclude networks
     */
    public List<String> retrieveExclusiveNetworksEx() {
        Log.i(TAG, "retriveExclusiveNetworksEx()");
        List<String> exclusivelist = new ArrayList<String>();
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        // New format: base64 entries joined by ':'. Base64 output never contains ':', so the
        // character marks entry boundaries without clashing with the data.
        String exclusivesString = exclusivesPref.getString(EXCLUSIVE_NETWORKS_EX, "");
        try {
            StringTokenizer st = new StringTokenizer(exclusivesString, ":");
            // With one token or none, the whole string is decoded at once. For an empty store this
            // decodes to an empty name, so the list holds one empty string.
            if (st.countTokens() > 1) {
                while (st.hasMoreTokens()) {
                    String value = st.nextToken();
                    // Entries written with Base64.DEFAULT end in a line break, which decoding
                    // accepts.
                    byte[] decval = Base64.decode(value, Base64.DEFAULT);
                    String decodeSsid = new String(decval, "UTF-8");
                    exclusivelist.add(decodeSsid);
                    Log.d(TAG, "decodeSsid:", decodeSsid);
                }
            } else {
                byte[] decval = Base64.decode(exclusivesString, Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                exclusivelist.add(decodeSsid);
                Log.d(TAG, "decodeSsid:", decodeSsid);
            }
            Log.i(TAG, "retriveExclusiveNetworksEx: ", exclusivelist.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
        return exclusivelist;
    }

    public List<String> getEAPNetworks() {
        Log.i(TAG, "getEAPNetworks()");
        List<String> eaplist = new ArrayList<String>();
        SharedPreferences eapPref = mContext.getSharedPreferences(EAP_NETWORKS_FILENAME, Context.MODE_PRIVATE);
        // Same ':'-joined base64 layout and single-token branch as retrieveExclusiveNetworksEx,
        // read from the EAP file.
        String exclusives = eapPref.getString(EAP_NETWORKS, "");

        try {
            StringTokenizer st = new StringTokenizer(exclusives, ":");
            if (st.countTokens() > 1) {
                while (st.hasMoreTokens()) {
                    byte[] decval = Base64.decode(st.nextToken(), Base64.DEFAULT);
                    String decodeSsid = new String(decval, "UTF-8");
                    eaplist.add(decodeSsid);
                    Log.d(TAG, "decodeSsid:", decodeSsid);
                }
            } else {
                byte[] decval = Base64.decode(exclusives, Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                eaplist.add(decodeSsid);
                Log.d(TAG, "decodeSsid:", decodeSsid);
            }

            Log.i(TAG, "getEAPNetworks: ", eaplist.toString());

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
        return eaplist;
    }

    public List<String> getPreferredNetworks() {
        Log.i(TAG, "getPreferredNetworks()");
        List<String> preferredList = new ArrayList<String>();
        SharedPreferences preferredPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        // Same layout and decoding as the EAP and exclusive lists, including the single-entry
        // branch for an empty store.
        String preferredNetworks = preferredPref.getString(PREFERRED_NETWORKS, "");

        try {
            StringTokenizer st = new StringTokenizer(preferredNetworks, ":");
            if (st.countTokens() > 1) {
                while (st.hasMoreTokens()) {
                    byte[] decval = Base64.decode(st.nextToken(), Base64.DEFAULT);
                    String decodeSsid = new String(decval, "UTF-8");
                    preferredList.add(decodeSsid);
                    Log.d(TAG, "decodeSsid:", decodeSsid);
                }
            } else {
                byte[] decval = Base64.decode(preferredNetworks, Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                preferredList.add(decodeSsid);
                Log.d(TAG, "decodeSsid:", decodeSsid);
            }

            Log.i(TAG, "getPreferredNetworks: ", preferredList.toString());

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
        return preferredList;
    }

    /**
     * Append the network in exclusive network preference
     *
     * @param networkName
     */
    @Deprecated
    public void appendExclusiveNetwork(String networkName) {
        Log.i(TAG, "appendExclusiveNetwork(" + networkName + ")");
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME, Context.MODE_PRIVATE);
        String exclusivesString = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");
        try {

            // get existing list from string
            JSONArray excludes = new JSONArray(exclusivesString);
            for (int i = 0; i < excludes.length(); i++) {
                String s = excludes.getString(i);
                // Names match case-insensitively, so "Cafe" is not added when "CAFE" is already
                // stored.
                if (s.equalsIgnoreCase(networkName)) // check if name already exists
                {
                    return;
                }
            }

            // add to array and update prefs
            excludes.put(networkName);
            // Only a new name leads to a write, and the whole array is serialized again.
            Editor editor = exclusivesPref.edit();
            editor.putString(EXCLUSIVE_NETWORKS, excludes.toString());
            Log.i(TAG, "exclusivelist: " + excludes.toString());
            editor.commit();

        } catch (JSONException e) {
            Log.e(TAG, "appendExclusiveNetwork exception to parse");
        }
    }

    /**
     * Append the network in exclusive network preference
     *
     * @param networkName
     */
    public void appendExclusiveNetworkEx(String networkName) {

        // Null or empty names are ignored, so this method never appends an empty entry.
        if (StringUtil.isNullOrEmpty(networkName)) {
            return;
        }

        Log.i(TAG, "appendExclusiveNetworkEx(" + networkName + ")");
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        String exclusivesString = exclusivesPref.getString(EXCLUSIVE_NETWORKS_EX, "");
        // Copy of the stored string that receives the new entry; the stored string itself is used
        // only for the duplicate scan.
        String sInitKey = new String(exclusivesString);

        try {
            StringTokenizer st = new StringTokenizer(exclusivesString, ":");
            while (st.hasMoreTokens()) {
                byte[] decval = Base64.decode(st.nextToken(), Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                // The duplicate check ignores case, as do foundInExclusivesPrefEx and
                // deleteExclusiveNetworksEx.
                if (decodeSsid.compareToIgnoreCase(networkName) == 0) {
                    Log.i(TAG, "ssid already in list..return");
                    return;
                }
            }

            /* encode ssid into base64 */
            byte[] bval = networkName.getBytes("UTF-8");
            // Base64.DEFAULT ends its output with a line break; for example, "Cafe" is stored as
            // "Q2FmZQ==" followed by a newline.
            String endcodeSsid = Base64.encodeToString(bval, Base64.DEFAULT);
            // ':' goes in only between entries. With "Q2FmZQ==\n" stored, adding "Bar" gives
            // "Q2FmZQ==\n:QmFy\n", and an empty store gives just "QmFy\n".
            if (sInitKey.length() > 0) {
                sInitKey += ":";
            }
            sInitKey += (endcodeSsid);

            Editor editor = exclusivesPref.edit();
            editor.putString(EXCLUSIVE_NETWORKS_EX, sInitKey);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * Append the network in preferred network preference
     *
     * @param networkName
     */
    public void appendPreferredNetwork(String networkName) {

        if (StringUtil.isNullOrEmpty(networkName)) {
            return;
        }

        // Follows the same steps as appendExclusiveNetworkEx against the preferred file: empty
        // names are skipped, duplicates are matched regardless of case, and entries are joined by
        // ':'.
        Log.i(TAG, "appendPreferredNetwork(" + networkName + ")");
        SharedPreferences preferredPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        String preferredNetworks = preferredPref.getString(PREFERRED_NETWORKS, "");
        String sInitKey = new String(preferredNetworks);

        try {
            StringTokenizer st = new StringTokenizer(preferredNetworks, ":");
            while (st.hasMoreTokens()) {
                byte[] decval = Base64.decode(st.nextToken(), Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                if (decodeSsid.compareToIgnoreCase(networkName) == 0) {
                    Log.i(TAG, "ssid already in list..return");
                    return;
                }
            }

            /* encode ssid into base64 */
            byte[] bval = networkName.getBytes("UTF-8");
            String endcodeSsid = Base64.encodeToString(bval, Base64.DEFAULT);
            if (sInitKey.length() > 0) {
                sInitKey += ":";
            }
            sInitKey += (endcodeSsid);

            Editor editor = preferredPref.edit();
            editor.putString(PREFERRED_NETWORKS, sInitKey);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * Append the network in EAP network preference
     *
     * @param networkName
     */
    public void appendEAPNetwork(String networkName) {

        if (StringUtil.isNullOrEmpty(networkName)) {
            return;
        }

        Log.i(TAG, "appendEAPNetwork(" + networkName + ")");
        SharedPreferences eapPref = mContext.getSharedPreferences(EAP_NETWORKS_FILENAME, Context.MODE_PRIVATE);
        String ssids = eapPref.getString(EAP_NETWORKS, "");
        String sInitKey = new String(ssids);

        try {
            StringTokenizer st = new StringTokenizer(ssids, ":");
            while (st.hasMoreTokens()) {
                byte[] decval = Base64.decode(st.nextToken(), Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                // EAP names compare case-sensitively, unlike the exclusive and preferred lists, so
                // "Corp" and "CORP" are kept as two entries.
                if (decodeSsid.compareTo(networkName) == 0) {
                    Log.i(TAG, "ssid already in list..return");
                    return;
                }
            }

            /* encode ssid into base64 */
            byte[] bval = networkName.getBytes("UTF-8");
            String endcodeSsid = Base64.encodeToString(bval, Base64.DEFAULT);
            if (sInitKey.length() > 0) {
                sInitKey += ":";
            }
            sInitKey += (endcodeSsid);

            Editor editor = eapPref.edit();
            editor.putString(EAP_NETWORKS, sInitKey);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * Delete the network from exclusive network preference
     *
     * @param networkName
     */
    @Deprecated
    public void deleteExclusiveNetworks(String networkName) {
        Log.i(TAG, "deleteExclusiveNetworks(" + networkName + ")");
        List<String> exclusivelist = new ArrayList<String>();
        String exclusive = null;
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME, Context.MODE_PRIVATE);
        final String exclusivesString = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");
        try {

            // get existing list from string
            final JSONArray excludes = new JSONArray(exclusivesString);
            for (int i = 0; i < excludes.length(); i++) {
                final String s = excludes.getString(i);
                exclusivelist.add(s);
            }

            // find a matching entry
            boolean matchFound = false;

            // Finds the first match regardless of case and keeps its stored spelling, so deleting
            // "cafe" removes a stored "Cafe".
            for (int i = 0, len = excludes.length(); i < len; i++) {
                exclusive = excludes.getString(i);
                if (exclusive.equalsIgnoreCase(networkName)) {
                    matchFound = true;
                    break;
                }
            }

            // With no match, nothing is written.
            if (!matchFound) {
                return;
            }

            // List.remove(Object) removes only the first equal entry; any later equal entries
            // stay.
            exclusivelist.remove(exclusive);
            final Editor editor = exclusivesPref.edit();
            editor.putString(EXCLUSIVE_NETWORKS, new JSONArray(exclusivelist).toString());
            Log.i(TAG, "exclusivelist: " + exclusivelist.toString());
            editor.commit();

        } catch (JSONException e) {
            Log.e(TAG, "deleteExclusiveNetworks exception to parse");
        }
    }

    /**
     * Delete the network from exclusive network preference
     *
     * @param networkName
     */
    public void deleteExclusiveNetworksEx(String networkName) {
        Log.i(TAG, "deleteExclusiveNetworksEx(" + networkName + ")");
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);

        String exclusivesString = exclusivesPref.getString(EXCLUSIVE_NETWORKS_EX, "");
        // The list is rebuilt from the entries that survive. Kept entries are copied in their
        // stored encoded form rather than encoded again.
        String sFullKey = new String();
        try {
            StringTokenizer st = new StringTokenizer(exclusivesString, ":");
            while (st.hasMoreTokens()) {
                String value = st.nextToken();
                byte[] decval = Base64.decode(value, Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);

                // Every match that differs only in case is skipped, so duplicates are all removed
                // in one call.
                if (decodeSsid.compareToIgnoreCase(networkName) == 0) {
                    Log.i(TAG, "delete:", networkName);
                    continue;
                }

                if (sFullKey.length() > 0) {
                    sFullKey += ":";
                }
                sFullKey += (value);
            }
            // Written even when nothing matched, in which case the same entries are saved again.
            Editor editor = exclusivesPref.edit();
            editor.putString(EXCLUSIVE_NETWORKS_EX, sFullKey);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * Delete the network from EAP network preference
     *
     * @param networkName
     */
    public void deleteEAPNetwork(String networkName) {

        Log.i(TAG, "deleteEAPNetwork(" + networkName + ")");

        SharedPreferences eapfPref = mContext.getSharedPreferences(EAP_NETWORKS_FILENAME, Context.MODE_PRIVATE);
        String ssids = eapfPref.getString(EAP_NETWORKS, "");
        String sFullKey = new String();

        try {
            StringTokenizer st = new StringTokenizer(ssids, ":");
            while (st.hasMoreTokens()) {
                String value = st.nextToken();
                byte[] decval = Base64.decode(value, Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);

                // Exact, case-sensitive match, as in appendEAPNetwork.
                if (decodeSsid.compareTo(networkName) == 0) {
                    Log.i(TAG, "delete:", networkName);
                    continue;
                }
                if (sFullKey.length() > 0) {
                    sFullKey += ":";
                }
                sFullKey += (value);
            }
            Editor editor = eapfPref.edit();
            editor.putString(EAP_NETWORKS, sFullKey);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }

    }

    /**
     * Delete the network from preferred network preference
     *
     * @param networkName
     */
    public void deletePreferredNetwork(String networkName) {
        Log.i(TAG, "deletePreferredNetwork(" + networkName + ")");
        SharedPreferences preferredPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);

        String preferredNetworks = preferredPref.getString(PREFERRED_NETWORKS, "");
        String sFullKey = new String();
        try {
            StringTokenizer st = new StringTokenizer(preferredNetworks, ":");
            while (st.hasMoreTokens()) {
                String value = st.nextToken();
                byte[] decval = Base64.decode(value, Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);

                // Case-insensitive, as in the exclusive list, so every spelling of the name is
                // removed.
                if (decodeSsid.compareToIgnoreCase(networkName) == 0) {
                    Log.i(TAG, "delete:", networkName);
                    continue;
                }

                if (sFullKey.length() > 0) {
                    sFullKey += ":";
                }
                sFullKey += (value);
            }
            Editor editor = preferredPref.edit();
            editor.putString(PREFERRED_NETWORKS, sFullKey);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * check if network exist in exclusive list
     *
     * @param networkName
     * @return
     */
    @Deprecated
    public boolean foundInExclusivesPref(String networkName) {
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME, Context.MODE_PRIVATE);
        String exclusives = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");
        try {
            JSONArray excludes = new JSONArray(exclusives);
            for (int i = 0; i < excludes.length(); i++) {
                String s = excludes.getString(i);
                // Case-insensitive. A malformed stored array counts as not found.
                if (s.equalsIgnoreCase(networkName)) // check if name already exists
                {
                    return true;
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "foundInExclusivesPref exception to parse");
        }
        return false;
    }

    /**
     * check if network exist in exclusive list
     *
     * @param networkName = SSID name
     * @return true if SSID found in exclusive list
     */
    public boolean foundInExclusivesPrefEx(String networkName) {
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        String exclusives = exclusivesPref.getString(EXCLUSIVE_NETWORKS_EX, "");
        try {
            StringTokenizer st = new StringTokenizer(exclusives, ":");
            while (st.hasMoreTokens()) {
                byte[] decval = Base64.decode(st.nextToken(), Base64.DEFAULT);
                String decodeSsid = new String(decval, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                // Stops at the first case-insensitive match; an empty store finds nothing.
                if (decodeSsid.compareToIgnoreCase(networkName) == 0) {
                    return true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "foundInExclusivesPrefEx: ", e.getMessage());
        }

        return false;
    }

    /**
     * clean all exclusive network in preference
     */
    @Deprecated
    public void cleanExclusiveNetwork() {
        Log.i(TAG, "cleanExclusiveNetwork()");
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME, Context.MODE_PRIVATE);
        Editor editor = exclusivesPref.edit();
        // Writes an empty JSON array instead of removing the key, so retriveExclusiveNetworks then
        // returns an empty list.
        editor.putString(EXCLUSIVE_NETWORKS, "[]");
        editor.commit();
    }

    /**
     * clean all exclusive network in preference
     */
    public void cleanExclusiveNetworkEx() {
        Log.i(TAG, "cleanExclusiveNetworkEx()");
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        Editor editor = exclusivesPref.edit();
        editor.putString(EXCLUSIVE_NETWORKS_EX, "[]");
        editor.commit();
    }

    /**
     * Moves the networks of the old exclusive list into the base64 encoded list
     * and cleans the old list.
     */
    public void migrateExcludeNetworksList() {
        // Each name goes through appendExclusiveNetworkEx, which skips empty names and names
        // already in the new list regardless of case.
        List<String> exclusives = retriveExclusiveNetworks();
        if (exclusives != null && exclusives.size() > 0) {
            for (String networkName : exclusives) {
                appendExclusiveNetworkEx(networkName);
            }
            Log.i(TAG, "migrateExcludeNetworksList: migrated ", exclusives.size(), " records");
        }
        // Runs even when nothing was moved, so a second call finds the old list empty and moves
        // nothing.
        cleanExclusiveNetwork();
    }

    public void clearPreferredNetworksPref() {
        SharedPreferences preferredPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        Editor editor = preferredPref.edit();
        // Clears the whole preferred file, not only the one key.
        editor.clear();
        editor.commit();
    }

    /**
     * get wifi rx counter
     *
     * @return the wifi rx counter
     */
    public long getWiFiRxCounter() {
        return mDefaultSharedPreferences.getLong(WIFI_RX_KEY, 0);
    }

    /**
     * set wifi rx counter
     *
     * @param bytes
     */
    public void setWiFiRxCounter(long bytes) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(WIFI_RX_KEY, bytes);
        editor.commit();
    }

    /**
     * get cellular rx counter
     */
    public long getCellRxCounter() {
        return mDefaultSharedPreferences.getLong(CELLULAR_RX_KEY, 0);
    }

    /**
     * set cellular rx counter
     *
     * @param bytes
     */
    public void setCellRxCounter(long bytes) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(CELLULAR_RX_KEY, bytes);
        editor.commit();
    }

    public long getWiFiTxCounter() {
        return mDefaultSharedPreferences.getLong(WIFI_TX_KEY, 0);
    }

    public void setWiFiTxCounter(long bytes) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(WIFI_TX_KEY, bytes);
        editor.commit();
    }

    public long getCellTxCounter() {
        return mDefaultSharedPreferences.getLong(CELLULAR_TX_KEY, 0);
    }

    public void setCellTxCounter(long bytes) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(CELLULAR_TX_KEY, bytes);
        editor.commit();
    }

    // preference key of the usage cap warning flag for the given index
    private String getWarnedKey(int index) {
        // For example, index 2 gives the key UsageCapWarned2. Each index has its own flag, which
        // stays false until it is set.
        return String.format("UsageCapWarned%d", index);
    }

    public boolean getWarned(int index) {
        return mDefaultSharedPreferences.getBoolean(getWarnedKey(index), false);
    }

    public void setWarned(int index, boolean warned) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(getWarnedKey(index), warned);
        editor.commit();
    }

    public long getLastDemeterUploadTime() {
        return mDefaultSharedPreferences.getLong(LAST_DEMETER_UPLOAD, 0);
    }

    public void setLastDemeterUploadTime(long time) {
        // Stores only while the activation state is 3 (ACTIVATED_SUSPENDED); in any other state
        // the call changes nothing.
        if (mAppActivatedState == 3) {
            final Editor editor = mDefaultSharedPreferences.edit();
            editor.putLong(LAST_DEMETER_UPLOAD, time);
            editor.commit();
        }
    }

    public int getDeviceStatus() {
        return (mDefaultSharedPreferences.getInt(DEVICE_STATUS, 0));
    }

    public void setDeviceStatus(int deviceStatus) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(DEVICE_STATUS, deviceStatus);
        editor.commit();
    }

    /**
     * Retrieve the time of last ACA migration attempt.
     */
    public long getACAMigrationAttemptTS() {
        return (mDefaultSharedPreferences.getLong(ACA_MIGRATION_ATTEMPT_TS, 0L));
    }

    /**
     * Save the timestamp of last ACA migration attempt.
     * @param ts the timestamp (Java style long)
     */
    public void saveACAMigrationAttemptTS(long ts) {
        // Zero and negative values are ignored.
        if (ts > 0) {
            Editor editor = mDefaultSharedPreferences.edit();
            editor.putLong(ACA_MIGRATION_ATTEMPT_TS, ts);
            editor.commit();
        }
    }

    /**
     * Keeps, for each error code, a list of "ssid_bssid" strings inside one JSON string, for
     * example {"errorCode":{"12":["Cafe_aa:bb:cc:dd:ee:ff"]}}, so getUniqueBssidCount can count
     * them. Other top-level members, such as retryCount from setAcaReissueRetryCount, are carried
     * over unchanged.
     */
    public void setErrorCodeWithBssid(int errorCode, String ssidName, String bssid) {

        // The SSID and BSSID are joined with '_', and the BSSID is later recovered from the text
        // after the last '_'.
        final String bssIdWithSsid = ssidName + "_" + bssid;
        final String errorCodeString = String.valueOf(errorCode);
        // get the current info from sharedpreferences on mobile
        String jsonString = mDefaultSharedPreferences.getString(ERRORCODE_BSSID, "");
        JsonObject json = new JsonObject();

        if (!StringUtil.isNullOrEmpty(jsonString)) {
            // A stored string that does not parse to a JSON object makes Gson throw here, and
            // nothing in this method catches it.
            JsonObject parsedJson = new JsonParser().parse(jsonString).getAsJsonObject();
            JsonObject errorCodeJsonObject = parsedJson.getAsJsonObject("errorCode");
            // With no errorCode member yet, one is added holding only this code and entry, next to
            // the existing members.
            if (errorCodeJsonObject == null) {
                JsonArray bssidList = new JsonArray();
                bssidList.add(bssIdWithSsid);
                JsonObject errorCodeJson = new JsonObject();
                errorCodeJson.add(errorCodeString, bssidList);
                parsedJson.add("errorCode", errorCodeJson);
                json = parsedJson;
            } else {
                //get Array of stored SSID
                if (errorCodeJsonObject.has(errorCodeString)) {

                    JsonArray bssidList = errorCodeJsonObject.getAsJsonArray(errorCodeString);
                    boolean isBssidPresent = false;
                    if (bssidList.size() > 0) {
                        for (JsonElement json1 : bssidList) {
                            String bssidWithssid = json1.getAsString();
                            // Presence is decided by the text after the last '_' of the entry,
                            // which is the BSSID part. For "Cafe_aa:bb:cc:dd:ee:ff" that is
                            // "aa:bb:cc:dd:ee:ff". The SSID is not compared, so a known BSSID
                            // under another SSID is not added.
                            String bssidLatest = bssidWithssid.substring(bssidWithssid.lastIndexOf("_") + 1); //get the BSSID
                            if (bssidLatest.equals(bssid)) {
                                isBssidPresent = true;
                                break;
                            }
                        }
                        //if not present then add it to array
                        if (!isBssidPresent) {
                            bssidList.add(bssIdWithSsid);
                            errorCodeJsonObject.add(errorCodeString, bssidList);
                            parsedJson.add("errorCode", errorCodeJsonObject);
                        }
                    }
                } else {
                    // For the first BSSID under a code, a one-element array is placed under the
                    // code key.
                    JsonArray bssidList = new JsonArray();
                    bssidList.add(bssIdWithSsid);
                    errorCodeJsonObject.add(errorCodeString, bssidList);
                    parsedJson.add("errorCode", errorCodeJsonObject);
                }
                json = parsedJson;
            }
        } else {
            // When the store is empty, a new object is started with only this code and entry.
            JsonArray bssidList = new JsonArray();
            bssidList.add(bssIdWithSsid);
            JsonObject errorCodeJson = new JsonObject();
            errorCodeJson.add(errorCodeString, bssidList);
            json.add("errorCode", errorCodeJson); //replacing errorcode obj
        }

        // update the json string to preferences
        Editor editor = mDefaultSharedPreferences.edit();
        // The whole JSON is written back on every call, even when the BSSID was already present.
        editor.putString(ERRORCODE_BSSID, json.toString());
        editor.commit();
    }

    /**
     * Counts the entries stored for the code. It returns 0 when nothing is stored, when errorCode
     * is missing or empty, or when the code has no list.
     */
    public int getUniqueBssidCount(int errorCode) {
        int count = 0;
        final String errorCodeString = String.valueOf(errorCode);
        // get the current info from sharedpreferences on mobile
        String jsonString = mDefaultSharedPreferences.getString(ERRORCODE_BSSID, "");

        if (!StringUtil.isNullOrEmpty(jsonString)) {
            JsonObject parsedJson = new JsonParser().parse(jsonString).getAsJsonObject();
            JsonObject errorCodeJsonObject = parsedJson.getAsJsonObject("errorCode");
            if (errorCodeJsonObject != null && errorCodeJsonObject.size() > 0) {
                if (errorCodeJsonObject.has(errorCodeString)) {
                    JsonArray bssidList = errorCodeJsonObject.getAsJsonArray(errorCodeString);
                    count = bssidList.size();
                }
            }
        }
        return count;
    }

    /**
     * Removes the whole JSON string, so the ACA reissue retry count kept in it is reset as well.
     */
    public void clearUniqueBssidList() {
        //clear the shared pref,
        Editor editor = mDefaultSharedPreferences.edit();
        editor.remove(ERRORCODE_BSSID);
        editor.commit();
    }

    /*
     * Store boolean flag to determine whether 'wifi ap ip address' need to be send to cloud or not for reporting(KPIs)
     * true: Send Ip address
     * False:Do not send
     */
    public void setWifiIpReporting(boolean value) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(WIFI_IP_REPORTING, value);
        editor.commit();
    }

    /**
     * Indicates whether to send 'Ip address of wifi interface' to cloud or not
     *
     */
    public boolean reportWiFiIP() {
        // Defaults to true, so IP reporting stays on until it is turned off.
        return mDefaultSharedPreferences.getBoolean(WIFI_IP_REPORTING, true);
    }

    public void enableAccountSettings(boolean enabled) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(SHOW_ACCOUNT_SETTINGS, enabled);
        editor.commit();
    }

    public boolean isAccountSettingsEnabled() {
        // Defaults to true when the flag was never written.
        return mDefaultSharedPreferences.getBoolean(SHOW_ACCOUNT_SETTINGS, true);
    }

    public String getSDKKey() {
        return mDefaultSharedPreferences.getString(SDK_KEY, "");
    }

    public void setSDKKey(String key) {
        final Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(SDK_KEY, key);
        editor.commit();
    }

    /**
     * Formats getLastUpdate with DATE_FORMAT in the device's default time zone. A value of 0,
     * meaning never set, gives an empty string.
     */
    public String getProfileUpdate() {
        String Val = "";
        long modified = getLastUpdate();
        if (modified == 0) {
            return Val;
        }
        Date mDate = new Date(modified);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Val = sdf.format(mDate);
        return Val;
    }

    /*
     * Return last update in GMT, formatted as MM/dd/yyyy HH:mm:ss
     */
    public String getLastProfileUpdate() {
        String Val = "";
        long modified = getLastUpdate();
        if (modified == 0) {
            return Val;
        }
        Date mDate = new Date(modified);

        // For example, a stored value of 86400000, one day after the epoch, formats as 01/02/1970
        // 00:00:00 in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat(LAST_UPDATE_DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeInGmt = sdf.format(mDate);
        Val = timeInGmt;
        mDate.toGMTString();
        return Val;

    }

    public int getStoredAppVersionCode() {
        return (mDefaultSharedPreferences.getInt(APP_VERSION_CODE, 0));

    }

    public void storeCurrentAppVersionCode() {
        // If the package lookup in getVersionCode fails, 0 is stored.
        int CurrentAppVersionCode = getVersionCode();
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(APP_VERSION_CODE, CurrentAppVersionCode);
        editor.commit();

    }

    public void setLastUpdate(long time) {
        Editor e = mDefaultSharedPreferences.edit();
        e.putLong(LAST_UPDATE, time);
        e.commit();
    }

    public long getLastUpdate() {
        return (mDefaultSharedPreferences.getLong(LAST_UPDATE, 0));
    }

    /**
     * Id of the last bundle that was processed
     *
     * @param bundle
     */
    public void setLastBundleExtracted(String bundle) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(LAST_BUNDLE_EXTRACTED, bundle);
        editor.commit();
        Log.i(TAG, "setLastBundleExtracted: " + bundle);
    }

    /**
     * Id of the last bundle that was processed
     *
     * @return String
     */
    public String getLastBundleExtracted() {
        String lastBuild = mDefaultSharedPreferences.getString(LAST_BUNDLE_EXTRACTED, "");
        // Returns an empty string until a bundle ID has been recorded.
        return lastBuild;
    }

    public long getSessionLimitTimeout() {
        return mDefaultSharedPreferences.getLong(SESSION_LIMIT_TIMEOUT, 0l);
    }

    public void setSessionLimitTimeout(long timeout) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(SESSION_LIMIT_TIMEOUT, timeout);
        editor.commit();

    }

    public String getHSFGoogleAPIKey() {
        return mDefaultSharedPreferences.getString(HSF_GOOGLE_API_KEY, "");
    }

    public void setHSFGoogleAPIKey(String key) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(HSF_GOOGLE_API_KEY, key);
        editor.commit();
    }

       /**
        * Adds one to retryCount inside the same JSON string that holds the error-code BSSID lists,
        * and keeps those lists. No stored value gives 1, and a stored retryCount of 2 gives 3.
        */
       public void setAcaReissueRetryCount() {
        String jsonString = mDefaultSharedPreferences.getString(ERRORCODE_BSSID, "");
        JsonObject jsonInput = new JsonObject();

        int count = 1;
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            jsonInput = new JsonParser().parse(jsonString).getAsJsonObject();
            if (jsonInput.get("retryCount") != null) {
                count = count + jsonInput.get("retryCount").getAsInt();
            }
        }
        jsonInput.addProperty("retryCount", count);

        // update the json string to preferences
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(ERRORCODE_BSSID, jsonInput.toString());
        editor.commit();
    }


    /**
     * Returns 0 when nothing is stored or when the object has no retryCount.
     */
    public int getAcaReissueRetryCount() {
        int count = 0;
        String jsonString = mDefaultSharedPreferences.getString(ERRORCODE_BSSID, "");
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            JsonObject jsonInput = new JsonParser().parse(jsonString).getAsJsonObject();
            if (jsonInput.get("retryCount") != null) {
                count = jsonInput.get("retryCount").getAsInt();
            }
        }
        return count;
    }


    /**
     * Retrieve the referrer token.
     */
    public String getReferrerToken() {
        // The token is kept in its own file named like the key and opened with MODE_MULTI_PROCESS;
        // "NotFound" means no token.
        SharedPreferences referrerPref = mContext.getSharedPreferences(REFERRER_ACTIVATION_TOKEN, Context.MODE_MULTI_PROCESS);
        return referrerPref.getString(REFERRER_ACTIVATION_TOKEN, "NotFound");
    }

    /**
     * Save the referrer token.
     *
     * @param token the referrer activation token
     */
    public void saveReferrerToken(String token) {
        SharedPreferences referrerPref = mContext.getSharedPreferences(REFERRER_ACTIVATION_TOKEN, Context.MODE_MULTI_PROCESS);
        Editor editor = referrerPref.edit();
        editor.putString(REFERRER_ACTIVATION_TOKEN, token);
        editor.commit();
        // Logs only whether a value other than "NotFound" reads back, not the token itself.
        Log.d(TAG, "referrer token saved: ",
                !"NotFound".equals(referrerPref.getString(REFERRER_ACTIVATION_TOKEN, "NotFound")));
    }

    /*
     * Clean referrer token if previous saved token is available.
     */
    public void cleanReferrerToken() {
        SharedPreferences referrerPref = mContext.getSharedPreferences(REFERRER_ACTIVATION_TOKEN, Context.MODE_MULTI_PROCESS);
        Editor editor = referrerPref.edit();
        // Writes the "NotFound" sentinel instead of removing the key, so getReferrerToken returns
        // the same value as when nothing was ever saved.
        editor.putString(REFERRER_ACTIVATION_TOKEN, "NotFound");
        editor.commit();
    }

    public int getConnectionLogCounter() {
        // The log counters live in the separate log_pref file, so neither clearPrefs nor
        // clearSdkPrefs touches them.
        return mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).getInt("connection", 0);
    }
    public int getNetworkLogCounter() {
        return mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).getInt("networkCharecterization", 0);
    }

    public int getCncLogCounter() {
        return mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).getInt("cnc", 0);
    }
    public int getActivationLogCounter() {
        return mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).getInt("activation", 0);
    }
    public void addConnectionLogCounter(int count) {
        final Editor editor = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).edit();
        // A count of exactly 9999 is stored as 0, and any other value is stored as given: 9999
        // becomes 0, while 10000 stays 10000.
        if (count == 9999) {
            editor.putInt("connection", 0);
        }else {
            editor.putInt("connection", count);
        }
        editor.commit();
    }

    public void addNetworkLogCounter(int count) {
        final Editor editor = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).edit();
        // Same rule as addConnectionLogCounter: 9999 is stored as 0.
        if (count == 9999) {
            editor.putInt("networkCharecterization", 0);
        }else {
            editor.putInt("networkCharecterization", count);
        }
        editor.commit();
    }

    public void addCncLogCounter(int count) {
        final Editor editor = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).edit();
        // Same rule as addConnectionLogCounter: 9999 is stored as 0.
        if (count == 9999) {
            editor.putInt("cnc", 0);
        }else {
            editor.putInt("cnc", count);
        }
        editor.commit();
    }
    public void addActivationLogCounter(int count) {
        final Editor editor = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).edit();
        // Same rule as addConnectionLogCounter: 9999 is stored as 0.
        if (count == 9999) {
            editor.putInt("activation", 0);
        }else {
            editor.putInt("activation", count);
        }
        editor.commit();
    }

    public void clearJsonLogPrefStore() {
        final Editor editor = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE).edit();
        editor.remove("cnc");
        editor.remove("connection");
        editor.remove("networkCharecterization");
        editor.commit();
    }

    public void clearPrefs() {
        Editor editor = mDefaultSharedPreferences.edit();
        // Empties every key in the default store. The fields cached by the constructor keep their
        // values.
        editor.clear();
        editor.commit();
    }

    /**
     * Removes the listed SDK and user keys from the default store in one commit, then clears the
     * UserPref credential data and the Themis key. The separate preference files for network
     * lists, referrer token and log counters are untouched, and the fields cached by the
     * constructor keep their current values.
     */
    public void clearSdkPrefs() {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.remove(SIMULATE_WIFI_ONLY);
        editor.remove(SIMULATE_ECLAIR);
        editor.remove(CLIENT_ACTIVATED);
        editor.remove(CONFIG_UPDATED);
        editor.remove(APP_DATA_VERSION_CODE);
        editor.remove(ACTIVATED_STATE);
        editor.remove(NOTIFICATION_UUID);
        editor.remove(SHOW_ACCOUNT_SETTINGS);
        editor.remove(ACA_MIGRATION_ATTEMPT_TS);
        editor.remove(ACTIVE_PREFERENCE_PROFILE_ID);
        editor.remove(CFC_REGCHECK_TS);
        editor.remove(CLIENT_BASE_VERSION);
        editor.remove(DIALER_ID);
        editor.remove(GUID);
        editor.remove(PERFORMING_SILENT_PROVISION);
        editor.remove(HSF_GOOGLE_API_KEY);
        editor.remove(JSON_LOG_DNCS);
        editor.remove(LAST_BUNDLE_EXTRACTED);
        editor.remove(LAST_DEMETER_UPLOAD);
        editor.remove(LAST_ONNET_SENT_CAL);
        editor.remove(LAST_SUCCESSFUL_ACT_TOKEN);
        editor.remove(LAST_UPDATE);
        editor.remove(NOTIFICATION_UUID);
        editor.remove(ONNET_SUCCESS_COUNTER);
        editor.remove(ONNET_FAILURE_COUNTER);
        editor.remove(ONNET_SUCCESS_MAC_ADDRS);
        editor.remove(ONNET_FAILURE_MAC_ADDRS);
        editor.remove(SDK_BASE_VERSION);
        editor.remove(APP_VERSION_CODE);
        editor.remove(CERT_SUFFIX);
        editor.remove(THEMIS_PROBE_CACHE_TS);
        editor.remove(SHOW_ACCOUNT_SETTINGS);
        editor.remove(LAST_DB_MAINTENANCE_TS);
        editor.remove(FIRST_LAUNCH_DONE_FLAG);
        editor.remove(WIFI_IP_REPORTING);
        editor.remove(PRE_SUSPENSION_STATE);
        editor.remove(DIALER_DATA_KEY);
        editor.remove(FHIS_DEBUG_SETTING);
        editor.remove(FHIS_DEBUG_MODE);
        editor.remove(DS_DEBUG_MODE);
        // These keys are given as literal strings because this class defines no constants for
        // them.
        editor.remove("dialerCounter");
        editor.remove("old_logs_deleted");
        editor.remove("ACAMigrated");
        editor.remove("AutoAssigned");
        editor.remove("UserSelected");
        editor.remove("CRED_TYPE");
        editor.remove("cred_verified");
        editor.remove("prefix");
        editor.remove("passwd");
        editor.remove("ACTIVATION_EMAIL");
        editor.remove("username");
        editor.remove("temp_prefix");
        editor.remove("temp_username");
        editor.remove("temp_passwd");
        editor.remove("temp_domain");
        editor.remove("cred_state");
        editor.remove("savepwd");
        editor.remove("auto_connect");
        editor.remove("auto_connect_new");
        editor.remove("timestamp");
        editor.remove("usage_start_date");
        editor.remove("mds_usage_warning");
        editor.remove("mds_usage_limit");
        editor.remove("mds_usage_unit");
        editor.remove("report_interval");
        editor.remove("pin");
        editor.remove("email");
        editor.remove("profile_id");
        editor.remove("scan_notify_enable_state");
        editor.remove("scan_notify_snooze_state");
        editor.remove("next_scan_notify_time");
        editor.remove("white_list_db");
        editor.remove("hotspot_distance_unit");
        editor.remove("hotspot_offline_data_on");
        editor.remove("hsf_site_type_filter");
        editor.remove("last_search_hsf_preview_time");
        editor.remove("offline_download_status");
        editor.remove("offline_regions_status");
        editor.remove("offline_update_retry_hours");
        editor.remove("whats_new_display_launch");
        editor.remove("registration_id");
        editor.remove("settings_language");
        editor.remove("auth_check_result");
        editor.remove("previous_auth_check_result");
        editor.remove("previous_auth_check_NAI");
        editor.remove("vpn_pref");
        editor.remove("themis_min_threshold_ps");
        editor.remove("credentials_checked");
        editor.remove("internet_detection");
        editor.remove("app_version");
        editor.remove("using wifi_a.db");
        editor.remove("debugging");
        editor.remove("log_level");
        editor.remove("null");
        editor.remove("test_profile");
        editor.remove("launch_time");
        editor.remove("using blnwrk_a.db");
        editor.remove("using false_networks_a.db");
        editor.remove("using hotspot_a.db");
        editor.remove("appVersion");
        editor.remove("iseel_keys_valid");
        editor.remove("credentials_checked_remaining_retry");
        editor.remove("credentials_verified_time");
        editor.remove("probe_dialer_counter");
        editor.remove("vpn_app_permission");
        editor.remove("vpn_mode");
        editor.remove("vpn_location");
        editor.remove("ThemisDnsAPQueryLastCallTime");
        editor.remove("ThemisDnsAPQueryTtml");
        editor.remove("ThemisRestAPQueryLastCallTime");
        editor.remove("ThemisRestAPQueryTtml");
        editor.remove(ERRORCODE_BSSID);
        editor.remove(DEVICE_STATUS);
        editor.remove(ACA_REISSUE_ATTEMPT_TS);
        // Key names defined on UserPref are removed directly here; the UserPref calls after the
        // commit clear the rest of its credential data.
        editor.remove(UserPref.SESSION_IDENTIFIER_PREFIX);
        editor.remove(UserPref.REAL_IDENTITY);
        editor.remove(UserPref.IPASS_IDENTITY);
        editor.remove(ACTIVATION_MODE);
        editor.commit();
        UserPref.getInstance(mContext).clearUserCredData();
        UserPref.getInstance(mContext).clearDomain();
        UserPref.getInstance(mContext).clearPassword();
        // Removes the encrypted key, its entropy and its UUID in a separate commit.
        deleteThemisKey();
    }

    /**
     * Get Online calculation time
     *
     * @return String
     */
    public String getLastOnNetSentCal() {
        // Returns "new" when no time has been stored.
        String lastTime = mDefaultSharedPreferences.getString(LAST_ONNET_SENT_CAL, "new");
        return lastTime;
    }

    /**
     * Update Time of Successful online calculation
     */
    public void setLastOnNetSentCal(String time) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(LAST_ONNET_SENT_CAL, time);
        editor.commit();
    }

    public void setSDKBaseVersion(int baseVersion) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putInt(SDK_BASE_VERSION, baseVersion);
        editor.commit();
    }

    public int getSDKBaseVersion() {
        return mDefaultSharedPreferences.getInt(SDK_BASE_VERSION, 0);
    }

    public UUID getNotificationUuid() {
        // Reads the store again on each call and refreshes the cached field; UUID.fromString
        // throws if the stored value is not a UUID.
        mNotificationUUID = mDefaultSharedPreferences.getString(NOTIFICATION_UUID, null);
        if (mNotificationUUID != null) {
            return UUID.fromString(mNotificationUUID);
        } else {
            return null;
        }
    }

    public void setNotificationUuid(UUID uuid) {
        // A null UUID is ignored, and any stored value stays in place.
        if (uuid != null) {
            // The change is logged only when the new UUID differs from the cached one; the store
            // is written either way.
            if (mNotificationUUID == null || (mNotificationUUID != null && !mNotificationUUID.equals(uuid.toString()))) {
                Log.i(TAG, "uuid changed to", uuid.toString());
            }

            mNotificationUUID = uuid.toString();
            Editor editor = mDefaultSharedPreferences.edit();
            editor.putString(NOTIFICATION_UUID, uuid.toString());
            editor.commit();
        }
    }

    /**
     * Save Pre Suspension State
     */
    public void savePreSuspensionState() {
        Editor editor = mDefaultSharedPreferences.edit();
        // Saves the cached activation state, which restorePreSuspensionState later writes back, so
        // this must run while the state to return to is still current.
        editor.putInt(PRE_SUSPENSION_STATE, mAppActivatedState);
        editor.commit();
    }

    /**
     * Get Pre Suspension State
     */
    public int getPreSuspensionState() {
        // Defaults to 1 (ACTIVATED_DEFAULT) when nothing has been saved.
        return mDefaultSharedPreferences.getInt(PRE_SUSPENSION_STATE, 1);
    }

    public void restorePreSuspensionState() {
        // Goes through setActivatedState, so the restored value is logged, cached and persisted;
        // with nothing saved, the state becomes 1.
        setActivatedState(mDefaultSharedPreferences.getInt(PRE_SUSPENSION_STATE, 1));
    }

    /**
     * Whether the app is in the suspended activation state.
     *
     * @return boolean
     */

    public boolean isSuspended() {
        // State 3 is ACTIVATED_SUSPENDED in getAppActivatedStateString.
        return getAppActivatedState() == 3;
    }

    public ThemisKey getThemisKey() {
        ThemisKey key = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String rtnKey = sp.getString(THEMIS_KEY, null);
        String rtnEntropy = sp.getString(ENTROPY_FOR_THEMIS, null);
        String rtnUuid = sp.getString(THEMIS_UUID, null);
        if (rtnKey != null && rtnEntropy != null && rtnUuid != null) {
            SharedKeyCrypto crypto = new SharedKeyCrypto(obfuscate(Base16.decode(rtnEntropy)));
            // get encryption key
            if (crypto.getSecretKey() != null) {
                // get encrypted key
                byte[] encryptedKeyBytes = Base16.decode(rtnKey);
                // get decrypted key
                byte[] decryptedKeyBytes = crypto.decrypt(encryptedKeyBytes);
                // A failed decryption returns null instead of falling back to the stored text.
                if (decryptedKeyBytes != null) {
                    String decryptedKey = Base16.encode(decryptedKeyBytes);
                    key = new ThemisKey(decryptedKey, rtnUuid);
                }
            }
        } else {
            if (rtnKey != null && rtnUuid != null) {
                // without a stored entropy the key was saved unencrypted
                key = new ThemisKey(rtnKey, rtnUuid);
            }
        }
        return key;
    }

    /**
     * Encrypts the hex-decoded key with a SharedKeyCrypto built from the stored entropy, or built
     * without arguments when none is stored. It then saves the hex ciphertext next to the
     * byte-swapped, hex-encoded secret. If encryption yields nothing, the plain key is saved
     * instead; the UUID is saved in both cases, in a single commit.
     */
    public void setThemisKey(ThemisKey themisKey) {
        // A null key returns without touching the store.
        if (themisKey == null) {
            return;
        }

        // set themis key if available
        byte[] entropyBytes = null;
        SharedKeyCrypto crypto = null;

        String entropyString = mDefaultSharedPreferences.getString(ENTROPY_FOR_THEMIS, null);
        if (entropyString == null) {
            crypto = new SharedKeyCrypto();
        } else {
            crypto = new SharedKeyCrypto(Base16.decode(entropyString));
        }

        // get encryption key
        if (crypto.getSecretKey() != null) {
            // try to encrypt entitlement key
            byte[] keyBytes = Base16.decode(themisKey.get_key());
            entropyBytes = crypto.encrypt(keyBytes);
        }

        Editor editor = mDefaultSharedPreferences.edit();
        if (entropyBytes != null) {
            String encryptedKey = Base16.encode(entropyBytes);

            // obfuscate and save entropy string
            editor.putString(ENTROPY_FOR_THEMIS, Base16.encode(obfuscate(crypto.getSecretKey())));

            // save encrypted entitlement key
            editor.putString(THEMIS_KEY, encryptedKey);
        } else {
            //encryption failed, store the plain key
            Log.e(TAG, "failed to generate encryption key");
            editor.putString(THEMIS_KEY, themisKey.get_key());
        }

        // save uuid and commit
        editor.putString(THEMIS_UUID, themisKey.get_uuid());
        editor.commit();
    }

    // swap the first and the sixth byte of an encryption key
    private static byte[] obfuscate(byte[] key) {
        // Swaps in place and returns the same array; for example, bytes [a,b,c,d,e,f] become
        // [f,b,c,d,e,a]. Swapping twice restores the original, which is how getThemisKey undoes
        // it. An array shorter than 6 bytes throws ArrayIndexOutOfBoundsException.
        byte tmp;
        tmp = key[5]; key[5] = key[0]; key[0] = tmp;
        return key;
    }

    public void deleteThemisKey() {
        // All three parts are removed in the same commit, so getThemisKey never sees an old
        // entropy paired with a newer key.
        Editor editor = mDefaultSharedPreferences.edit();
        editor.remove(ENTROPY_FOR_THEMIS);
        editor.remove(THEMIS_KEY);
        editor.remove(THEMIS_UUID);
        editor.commit();
    }

    /**
    * update themis last call time
    * @param type ThemisDnsAPQueryLastCallTime/ThemisRestAPQueryLastCallTime
    * @param themisCallTime  time to be updated
    */
    public void setThemisLastCallTime(String type, long themisCallTime) {
        final Editor editor = mDefaultSharedPreferences.edit();
        // The caller's type string is itself the preference key, for example
        // ThemisDnsAPQueryLastCallTime; clearSdkPrefs removes the four names listed in these docs.
        editor.putLong(type, themisCallTime);
        editor.commit();
    }

    /**
    * get themis last call time
    * @param type ThemisDnsAPQueryLastCallTime/ThemisRestAPQueryLastCallTime
    */
    public long getThemisLastCallTime(String type) {
        // Returns 0 for a type that has never been written.
        return mDefaultSharedPreferences.getLong(type, 0l);
    }

    /**
    * update themis TTML time
    * @param type ThemisDnsAPQueryTtml/ThemisRestAPQueryTtml
    * @param ttml  time to be updated
    */
    public void setThemisTtml(String type, long ttml) {
        final Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(type, ttml);
        editor.commit();
    }

    /**
    * get themis Ttml
    * @param type ThemisDnsAPQueryTtml/ThemisRestAPQueryTtml
    */
    public long getThemisTtml(String type) {
        return mDefaultSharedPreferences.getLong(type, 0l);
    }

    public long getThemisProbeCacheTs() {
        return mDefaultSharedPreferences.getLong(THEMIS_PROBE_CACHE_TS, 0L);
    }

    public void setThemisProbeCacheTs(long ts) {
        final Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(THEMIS_PROBE_CACHE_TS, ts);
        editor.commit();
    }

    /**
     * Records the current time if no DB maintenance time was stored yet.
     *
     * @return true if more than a day has passed since the last DB maintenance.
     */
    public boolean isDbMaintenanceRequired() {
        // On the very first call this stores the current time but returns false, because the check
        // below still uses the 0 that was read. The next one-day window starts from the stored
        // time.
        long lastMaintenanceTs = mDefaultSharedPreferences.getLong(LAST_DB_MAINTENANCE_TS, 0L);
        if (lastMaintenanceTs == 0) {
            setLastDbMaintenanceTs();
        }
        // 86400000 ms is 24 hours, so a stored time 25 hours ago returns true and 23 hours ago
        // returns false. A true result does not update the timestamp; that is left to
        // setLastDbMaintenanceTs.
        if (lastMaintenanceTs > 0 && ((System.currentTimeMillis() - lastMaintenanceTs) > 86400000L)) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Set the time of last DB maintenance.
     */
    public void setLastDbMaintenanceTs() {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(LAST_DB_MAINTENANCE_TS, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Get the timestamp of last JSON logs upload attempt.
     * @returns timestamp in milliseconds
     */
    public long getJsonLogDncs() {
        // Returns 0 when no upload attempt has been recorded.
        return mDefaultSharedPreferences.getLong(JSON_LOG_DNCS, 0L);
    }

    /**
     * Set the timestamp of last JSON logs upload attempt.
     * @param ts timestamp in milliseconds
     */
    public void setJsonLogDncs(long ts) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(JSON_LOG_DNCS, ts);
        editor.commit();
    }


    public void setDoingSilentProvision(boolean value) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(PERFORMING_SILENT_PROVISION, value);
        editor.commit();
    }

    public boolean getDoingSilentProvision() {
        // Defaults to false when the flag was never written.
        return (mDefaultSharedPreferences.getBoolean(PERFORMING_SILENT_PROVISION,false));
    }

    public long getACAReissueAttemptTS() {
        return mDefaultSharedPreferences.getLong(ACA_REISSUE_ATTEMPT_TS, 0);
    }

    public void saveACAReissueAttemptTS(long ts) {
        // Unlike saveACAMigrationAttemptTS, this stores any value, including 0.
        final Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(ACA_REISSUE_ATTEMPT_TS, ts);
        editor.commit();
    }

    public void savePendingAidRecord(String payload) {
        mAdRecordJson = payload;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(AD_RECORD_POST_STATUS, payload);
        editor.commit();
    }

    public String getPendingAdIdRecord() {
        // Returns the cached copy, which the constructor loads and the save and clear methods keep
        // in step.
        return mAdRecordJson;
    }

    public void clearAidRecord() {
        mAdRecordJson = null;
        Editor editor = mDefaultSharedPreferences.edit();
        editor.remove(AD_RECORD_POST_STATUS);
        editor.commit();
    }

    @Override
    public String toString() {
        // Reads the secured device ID and the bundled resource flag on every call, producing text
        // such as "### ApplicationPrefs\nActivatedState=ACTIVATED_COMPLETE Guid=...
        // DefaultBundle=false\n".
        return String.format("### ApplicationPrefs\n" +
                "ActivatedState=%s Guid=%s DefaultBundle=%s\n",
                getAppActivatedStateString(getAppActivatedState()),
                DeviceInfo.getSecuredDeviceId(mContext),
                isDefaultBundle()
                );
    }
}
