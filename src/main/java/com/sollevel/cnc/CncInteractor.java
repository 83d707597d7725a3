/*
 * Builds and posts the hello and acknowledgement JSON requests to the URLs from Config, and keeps
 * a Backoff that can suppress or reschedule them. Each send checks the backoff and records the
 * call time. It then serialises a parameter object with Gson and posts it through a fresh
 * OMHttpClientHelper. After that, checkAndStartBackoff reacts to 4xx or 5xx codes and
 * checkIfSuccess clears state on a 200. Backoff state is mirrored into CncPref so that a new
 * instance resumes it, and CncHelloScheduler is called to arrange the next hello whenever a
 * backoff is running.
 */
package com.sollevel.cnc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.R;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.backOff.Backoff;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.IpassHttpClient;
import com.sollevel.net.transport.NetworkTransport;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.HttpURLConnection;

import javax.net.SocketFactory;

class CncInteractor implements ICncInteractor{
    private static final String TAG = "SMC.CncInteractor";

    private Context mContext;
    private final String mCncHelloUrl;
    private final String mCncAckUrl;

    private static final String X_OM_CNC_KEY = "x-api-key";
    private static final String X_OM_CNC_KEY_VAL = "YOUR_CNC_API_KEY";

    private static final int GENERAL_BACKOFF_IN_MINUTES = 60;
    private static final int MAX_EXPONENTIAL_BACKOFF_INTERVAL_IN_HOURS = 8;
    /**
     * One minute in milliseconds, used to turn backoff minutes into scheduler intervals.
     */
    private static final int A_MIN_IN_MS = 60 * 1000;

    /**
     * Request ids passed to postSync to tell hello, message-ack and job-ack posts apart.
     */
    static final int HELLO_REQUEST_ID = 20;
    static final int ACK_MESSAGE_REQUEST_ID = 21;
    static final int ACK_JOB_REQUEST_ID = 22;
    static final int CONNECT_TIMEOUT = 60;
    static final int READ_TIMEOUT = 60;

    /**
     * One backoff covers both hello and ack sends, so an error on either one holds back both until
     * it ends or a send is forced.
     */
    private Backoff mCncBackOff;

    CncInteractor(Context context) {
        mContext = context;
        mCncHelloUrl = Config.getInstance(context).getCncHelloUrl();
        mCncAckUrl = Config.getInstance(context).getCncAckUrl();

        // Restores the last next-call time, last exponential interval and retry count from
        // CncPref, so a backoff survives a new instance; clearBackOffState zeroes these same three
        // stored values.
        mCncBackOff = new Backoff(CncPref.getInstance(context).getLastCncBackOffTime(),
                CncPref.getInstance(context).getLastExponentialBackOffMin(),
                CncPref.getInstance(context).getCncExponentialRetryCount());

        //CNC requirement is to keep the general back off intervals as 60 minutes
        mCncBackOff.setBackOffIntervalDefaultInMin(GENERAL_BACKOFF_IN_MINUTES);

        //CNC requirement is not to back off more than 8 hours
        mCncBackOff.setMaxBackOffTimeFor5XXSeries(MAX_EXPONENTIAL_BACKOFF_INTERVAL_IN_HOURS, Backoff.TimeUnit.HOURS);
    }

    private void checkIfSuccess(HttpResponse httpResponse) {

        // Only a 200 clears backoff; other 2xx codes and all errors leave it as it is. The
        // in-memory reset and the stored values are cleared together, so a later constructor does
        // not restore a finished backoff.
        if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
            if (mCncBackOff.isBackoffStarted()) {
                // Successful call, reset backoff time to default
                mCncBackOff.resetBackOff();
                clearBackOffState();
            }
        }
    }

    private void clearBackOffState() {
        CncPref.getInstance(mContext).setCncBackOffTimeInMs(0L);
        CncPref.getInstance(mContext).setCncExponentialBackoffMin(0L);
        CncPref.getInstance(mContext).setCncExponentialRetryCount(0);
    }

    private String getCncAckJsonPostParams(String cncToken, String messageId, JsonArray jobStatus, CncEnumeration.EnumCncAcknowledgementType ackType) {
        String cncJsonPostParams;

        String ackDataType = ackType.toString();
        // Gson leaves null fields out by default, so with a null jobStatus the posted JSON has no
        // jobStatus key.
        if (jobStatus != null) {
            cncJsonPostParams = new Gson().toJson(new CncAckParams(messageId, cncToken, ackDataType, jobStatus));
        } else {
            cncJsonPostParams = new Gson().toJson(new CncAckParams(messageId, cncToken, ackDataType, null));
        }
        return cncJsonPostParams;
    }

    private String getCncHelloJsonPostParams() {
        String platform = "android";
        String osVersion = DeviceInfo.getAndroidRelease();
        String installerId = DeviceInfo.getSecuredDeviceId(mContext);
        String appName = mContext.getResources().getString(R.string.app_name);
        String internalAppVersion = mContext.getResources().getString(R.string.ipass_internal_version_number);

        String profileId = Config.getInstance(mContext).getProfileID();
        String profileVersion = Config.getInstance(mContext).getProfileVersion();
        // A missing profile version is sent as 0.0 rather than as an empty string.
        if(StringUtil.isNullOrEmpty(profileVersion)){
            profileVersion = "0.0";
        }
        String ipAddress = ConnectionManagerSM.getInstance(mContext).getWifiSM().getIpAddress();
        String sdkPkgId = Util.getAppId(mContext);
        String sdkVersion = Util.getSDKVersion();
        // Location and connection type stay empty strings when there is no locationInfo
        // accumulator or no active network.
        String lat = "";
        String lng = "";
        String connType = "";

        // retrieve lat and lng from accumulator
        OMAccumulator accumulator = DataAccumulator.getInstance().getAccumulator("locationInfo");
        if (accumulator != null) {
            lat = accumulator.getValue("latitude");
            lng = accumulator.getValue("longitude");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Only Wi-Fi and mobile are named; any other active network type sends an empty
            // connType.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connType = "wifi";
            }  else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                connType = "md";
            }
        }

        // activation state 2 is active, 3 is inactive
        String activationType = "unactive";
        int activationState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        if (activationState == 2) {
            activationType = "active";
        } else if(activationState == 3){
            activationType = "inactive";
        }

        String cncToken = CncPref.getInstance(mContext).getCncToken();

        String companyId = "";
        String username = "";
        String ipassIdentity = "";
        String deviceIdentity = "";
        String email = "";
        String dialerId = "";

        // Identity fields are filled only for active or inactive apps; in every other state they
        // go out as empty strings.
        if (activationState == 2 || activationState == 3) {
            companyId = Config.getInstance(mContext).getCompanyID();
            email = UserPref.getInstance(mContext).getActivationEmail();
            username = UserPref.getInstance(mContext).getRealIdentity();
            dialerId = ApplicationPrefs.getInstance(mContext).getClientID();
            deviceIdentity = UserPref.getInstance(mContext).getDeviceIdentity();
            ipassIdentity = UserPref.getInstance(mContext).getIpassIdentity();
        }

        // The constructor takes every value positionally as a String, so a swapped argument still
        // compiles. Here the empty string fills the activationType field, and the local
        // activationType word fills status.
        return new Gson().toJson(new CncHelloParams("1.0",
                appName,
                internalAppVersion,
                cncToken, //cnc token
                platform,
                osVersion,
                installerId,
                companyId,
                email,
                username,
                deviceIdentity,
                ipassIdentity,
                profileId,
                profileVersion,
                dialerId, //dialer id
                "",
                ipAddress,
                sdkPkgId,
                sdkVersion,
                connType,
                lat,
                lng,
                activationType //status
        ));
    }


    /**
     * Picks the backoff kind from the response code. An activated app (state 2) with no stored
     * token gets the hourly general backoff on any 4xx or 5xx, with resetOnNetworkSwitch(true).
     * Otherwise a 5xx starts exponential backoff and a 4xx starts general backoff, both with
     * resetOnNetworkSwitch(false). Codes outside both sets start nothing here.
     */
    private void checkAndStartBackoff(int responseCode) {
        boolean isExponentialBackOff = false;
        int activationState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();

        if (activationState == 2 && StringUtil.isNullOrEmpty(CncPref.getInstance(mContext).getCncToken()) && (is5XXErrorCode(responseCode) || is4XXErrorCode(responseCode))) {
            // Activated device without a cnc token - keep general backoff every hour
            mCncBackOff.resetOnNetworkSwitch(true);
            mCncBackOff.startBackOff(isExponentialBackOff);
        } else {
            if (is5XXErrorCode(responseCode)) {
                Log.i("OM.Backoff", "Exponential back off started for cnc");
                isExponentialBackOff = true;
                mCncBackOff.resetOnNetworkSwitch(false);
                mCncBackOff.startBackOff(isExponentialBackOff);

            } else if (is4XXErrorCode(responseCode)) {
                Log.i("OM.Backoff", "General back off started for cnc");
                isExponentialBackOff = false;
                mCncBackOff.resetOnNetworkSwitch(false);
                mCncBackOff.startBackOff(isExponentialBackOff);
            }
        }

        // While backoff runs, the next hello is scheduled. Exponential uses the last exponential
        // minutes, so 4 minutes gives 60000 * 4 = 240000 ms; general uses 60 * 60000 = 3600000 ms.
        // The next call time is stored in both cases, the exponential minutes and retry count only
        // for exponential.
        if (mCncBackOff.isBackoffStarted()) {
            if (isExponentialBackOff) {
                // The cast makes the multiplication run in long arithmetic.
                CncHelloScheduler.setHelloScheduler((long) A_MIN_IN_MS * mCncBackOff.getLastExponentialBackOffMin(),
                        mCncBackOff.getNextCallTimeMs(),
                        mContext);
                CncPref.getInstance(mContext).setCncExponentialBackoffMin(mCncBackOff.getLastExponentialBackOffMin());
                CncPref.getInstance(mContext).setCncExponentialRetryCount(mCncBackOff.getExponentialRetryCount());
            } else {
                CncHelloScheduler.setHelloScheduler((long) GENERAL_BACKOFF_IN_MINUTES * A_MIN_IN_MS,
                        mCncBackOff.getNextCallTimeMs(),
                        mContext);
            }
            CncPref.getInstance(mContext).setCncBackOffTimeInMs(mCncBackOff.getNextCallTimeMs());
        }
    }

    /**
     * Only the listed codes count; 509 and any other 5xx value return false and so start no
     * exponential backoff.
     */
    private boolean is5XXErrorCode(int responseCode) {
        switch (responseCode) {
            case 500: // Internal Server Error
            case 501: // Not Implemented
            case 502: // Bad Gateway
            case 503: // Service Unavailable
            case 504: // Gateway Timeout
            case 505: // HTTP Version Not Supported
            case 506: // Variant Also Negotiates
            case 507: // Insufficient Storage
            case 508: // Loop Detected
            case 510: // Not Extended
            case 511: // Network Authentication Required
                return true;
        }
        return false;
    }

    private boolean is4XXErrorCode(int responseCode) {
        // The range is inclusive, so 400 through 451 count as 4xx and 452 to 499 do not.
        if(responseCode>=400 && responseCode <=451) {
            return true;
        }
        return false;
    }

    @Override
    public HttpResponse sendHelloMessage(boolean forceSend) {
        // Returns null while backoff is active unless forceSend is set, so callers must handle a
        // null response.
        if (mCncBackOff.isBackOffActive() && !forceSend) {
            Log.i(TAG, "Back off is active. Not sending Hello request");
            return null;
        }

        // The call time is recorded before the request, whether the request then succeeds or not.
        mCncBackOff.setLastCallTime(System.currentTimeMillis());

        HttpResponse httpResponse;

        String cncHelloJsonPostParams = getCncHelloJsonPostParams();
        Log.d(TAG, "cnc hello post params prepared");

        OMHttpClientHelper omHttpClientHelper = new OMHttpClientHelper();

        Log.i(TAG, "Sending hello request to cnc");
        httpResponse = omHttpClientHelper.sendRequest(HELLO_REQUEST_ID, mCncHelloUrl, Constants.USER_AGENT, cncHelloJsonPostParams);

        // check if backoff needs to be set
        if(!forceSend) {
            checkAndStartBackoff(httpResponse.getResponseCode());
        }

        checkIfSuccess(httpResponse);

        return httpResponse;
    }

    @Override
    public HttpResponse sendAckMessage(String cncToken, String messageId, JsonArray jobStatus, CncEnumeration.EnumCncAcknowledgementType ackType, boolean forceSend) {

        if (mCncBackOff.isBackOffActive() && !forceSend) {
            Log.i(TAG, "Back off is active. Not sending Acknowledgement request.");
            return null;
        }

        mCncBackOff.setLastCallTime(System.currentTimeMillis());

        // Starts as a response object for the ack URL, so an ackType other than message or job
        // sends no request and this object is what gets checked and returned.
        HttpResponse httpResponse = new HttpResponse(mCncAckUrl);

        String cncAckJsonPostParams = getCncAckJsonPostParams(cncToken, messageId, jobStatus, ackType);
        Log.d(TAG, "cnc acknowledgement post params prepared");

        OMHttpClientHelper omHttpClientHelper = new OMHttpClientHelper();

        Log.i(TAG, "Sending acknowledgement request to cnc for:", ackType);
        // The ack type selects the request id, 21 for message and 22 for job; both post to the
        // same ack URL.
        if (ackType == CncEnumeration.EnumCncAcknowledgementType.message) {
            httpResponse = omHttpClientHelper.sendRequest(ACK_MESSAGE_REQUEST_ID, mCncAckUrl, Constants.USER_AGENT, cncAckJsonPostParams);
        } else if (ackType == CncEnumeration.EnumCncAcknowledgementType.job) {
            httpResponse = omHttpClientHelper.sendRequest(ACK_JOB_REQUEST_ID, mCncAckUrl, Constants.USER_AGENT, cncAckJsonPostParams);
        }

        // check if backoff needs to be set
        if(!forceSend) {
            checkAndStartBackoff(httpResponse.getResponseCode());
        }

        checkIfSuccess(httpResponse);

        return httpResponse;
    }

    /**
     * Builds a new HTTP client for each send, bound to the current transport network where one
     * exists, and adds the x-api-key header to each post.
     */
    private class OMHttpClientHelper {

        private IpassHttpClient mIpassHttpClient;
        private HttpHeaders mHttpHeader;

        private OMHttpClientHelper() {
            mIpassHttpClient = HttpFactory.getIpassHttpClientBuilder().setConnectionTimeout(CONNECT_TIMEOUT)
                    .setReadTimeout(READ_TIMEOUT)
                    .setFollowRedirects(true)
                    .setSocketFactory(getSocketFactory())
                    .createIpassHttpClient();
            mHttpHeader = new HttpHeaders();
            mHttpHeader.addHeader(X_OM_CNC_KEY, X_OM_CNC_KEY_VAL);
        }

        private SocketFactory getSocketFactory() {
            SocketFactory socketFactory = null;
            // Network.getSocketFactory needs API 21; below that, or when there is no transport
            // network, null is passed to the builder.
            if (Build.VERSION.SDK_INT >= 21){
                NetworkTransport transport = NetworkTransport.getInstance(mContext);
                Network currentNetwork = transport.getTransportNetwork();
                if (currentNetwork != null) {
                    socketFactory = currentNetwork.getSocketFactory();
                }
            }
            return socketFactory;
        }

        private HttpResponse sendRequest(int requestId, String url, String userAgent, String body) {
            // Posts synchronously with a JSON content type, so the calling thread blocks until a
            // response arrives or the timeouts pass.
            return mIpassHttpClient.postSync(requestId, url, body, "application/json", userAgent, mHttpHeader);
        }
    }

    /**
     * SerializedName fixes each JSON key, so renaming a Java field does not change the posted
     * body.
     */
    private class CncAckParams implements NonObfuscateable {
        private CncAckParams(String messageID, String cncToken, String ackType, JsonArray jobStatus){
            this.messageId = messageID;
            this.ackType = ackType;
            this.cncToken = cncToken;
            this.jobStatus = jobStatus;
        }

        @SerializedName("messageId")
        private String messageId;
        @SerializedName("ackType")
        private String ackType;
        @SerializedName("cncToken")
        private String cncToken;
        @SerializedName("jobStatus")
        private JsonArray jobStatus;

    }

    /**
     * Each field maps to a fixed JSON key through SerializedName; lat, lng, connType and the
     * identity fields may be empty strings, as built in getCncHelloJsonPostParams.
     */
    private class CncHelloParams implements NonObfuscateable {
        private CncHelloParams(String version, String appname, String internalAppVersion, String cncToken, String platform, String osVersion, String installerId, String companyId, String email, String username, String deviceIdentity, String ipassIdentity, String profileId, String profileVersion, String dialerId, String activationType, String ip, String sdkPkgId, String sdkVersion, String connType, String lat, String lng, String status) {
            this.version = version;
            this.appname = appname;
            this.internalAppVersion = internalAppVersion; //internal app version
            this.cncToken = cncToken; //cnc token
            this.platform = platform;
            this.companyId = companyId;
            this.osVersion = osVersion;
            this.installerId = installerId;
            this.email = email;
            this.username = username;
            this.deviceIdentity = deviceIdentity;
            this.ipassIdentity = ipassIdentity;
            this.profileId = profileId;
            this.profileVersion = profileVersion;
            this.dialerId = dialerId; //dialer id
            this.activationType = activationType;
            this.ip = ip;
            this.sdkPkgId = sdkPkgId;
            this.sdkVersion = sdkVersion;
            this.connType = connType;
            this.lat = lat;
            this.lng = lng;
            this.status = status; //activation status
        }

        @SerializedName("version")
        private String version;
        @SerializedName("appname")
        private String appname;
        @SerializedName("internalAppVersion")
        private String internalAppVersion;
        @SerializedName("cncToken")
        private String cncToken;
        @SerializedName("platform")
        private String platform;
        @SerializedName("companyId")
        private String companyId;
        @SerializedName("osVersion")
        private String osVersion;
        @SerializedName("installerId")
        private String installerId;
        @SerializedName("email")
        private String email;
        @SerializedName("username")
        private String username;
        @SerializedName("deviceIdentity")
        private String deviceIdentity;
        @SerializedName("ipassIdentity")
        private String ipassIdentity;
        @SerializedName("profileId")
        private String profileId;
        @SerializedName("profileVersion")
        private String profileVersion;
        @SerializedName("dialerId")
        private String dialerId;
        @SerializedName("activationType")
        private String activationType;
        @SerializedName("ip")
        private String ip;
        @SerializedName("sdkPkgId")
        private String sdkPkgId;
        @SerializedName("sdkVersion")
        private String sdkVersion;
        @SerializedName("connType")
        private String connType;
        @SerializedName("lat")
        private String lat;
        @SerializedName("lng")
        private String lng;
        @SerializedName("status")
        private String status;
    }
}
