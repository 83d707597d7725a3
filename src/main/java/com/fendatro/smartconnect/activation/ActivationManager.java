/*
 * Runs a one-shot account activation as a small state machine. The caller passes a job, a
 * credential and a Handler to activateCredential, which starts a fresh machine and posts a start
 * event. On entry, the request state builds a JSON body from device, product, SDK, credential and
 * device-registration data, posts it with OkHttp and parses the reply with Gson. A SUCCESS status
 * moves the machine to the download state, which fetches and unpacks the listed resources and
 * hands them to the ProvisionManager. On its success callback it stores the principal,
 * entitlements and client id. Progress and failures reach the caller as integer codes on the
 * shared Handler.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cytaren.proguard.NonObfuscateable;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.R;
import com.sollevel.auth.devicescape.DSRegData;
import com.sollevel.auth.devicescape.DSRegistrar;
import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.job.ActivationJob;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.ResourceDownloader;
import com.sollevel.data.UserPref;
import com.sollevel.entitlements.EntitlementEngine;
import com.sollevel.entitlements.data.IEntitlementData;
import com.sollevel.entitlements.data.UserEntitlement;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.JsessionIdUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. The handler, job and state machine fields belong to the most recent
 * activateCredential call and are overwritten by the next one, so only one activation's callbacks
 * are live at a time.
 */
class ActivationManager {
    private static final String TAG = "OM.ActivationManager";
    private static ActivationManager instance;

    private final Context context;
    /**
     * Header name and value are attached to every POST built in postJson. The value is read once
     * from a string resource when the singleton is created.
     */
    private final String acaKeyHeader;
    private final String acaKeyValue;
    private UserPref userPref;
    private ApplicationPrefs appPrefs;
    /**
     * Receives the progress codes: 1 when the request starts, 2 when the download starts and 4 on
     * completion. It also receives -1 on failure, carrying the server status or null, and -2
     * carrying "UNKNOWN_ERROR".
     */
    private Handler handler;

    /**
     * May be null. In that case the activation URL comes from ServiceConfig and no in-progress job
     * report is sent.
     */
    private ActivationJob job;
    private ProvisionManager provisionManager;
    /**
     * Replaced on each activateCredential call. The post helpers dereference it, so they must not
     * run before the first activation has created it.
     */
    private ActivationStateMachine stateMachine;


    private ActivationManager(Context context) {
        this.context = context;
        provisionManager = ProvisionManager.getInstance(context);
        userPref = UserPref.getInstance(context);
        appPrefs = ApplicationPrefs.getInstance(context);
        acaKeyHeader = "X-OM-ACA-Key";
        acaKeyValue = context.getResources().getString(R.string.aca_key_value);
    }


    /**
     * Creates the instance lazily from the first context passed. Contexts passed on later calls
     * are ignored, because the existing instance is returned as is.
     */
    public static ActivationManager getInstance(Context context) {
        if (instance == null)
            instance = new ActivationManager(context);

        return instance;
    }

    /**
     * A non-empty domain is appended to the user name, for example user "u1" with domain "d1"
     * gives "u1@d1". The prefix key is written only when the prefix is non-empty. A null
     * credential instead yields empty strings for user name, password and prefix, which is what
     * the token and openid requests send.
     */
    private JSONObject buildCredentialsInfo(ActivationConfig credential, String token) {
        JSONObject json = new JSONObject();
        try {
            if (credential != null) {
                String domain = credential.getDomain();
                String userName = credential.getUserName();
                if (!StringUtil.isNullOrEmpty(domain))
                    userName = userName + "@" + domain;

                json.put("userName", userName);
                json.put("password", credential.getPassword());

                String prefix = credential.getPrefix();
                if (!StringUtil.isNullOrEmpty(prefix))
                    json.put("prefix", prefix);
            } else {
                json.put("userName", "");
                json.put("password", "");
                json.put("prefix", "");
            }

            json.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG, "Error in getCredentialsInfo:" + e.getMessage());
        }

        return json;
    }

    /**
     * The values arrive null when no device-registration data could be read or decoded. org.json
     * drops a key whose value is put as null, so those keys are then absent from the nested
     * object.
     */
    private JSONObject buildDsRequest(String type, String encKey, String uuid, String sig, String countryCode) {
        JSONObject dsRequest = new JSONObject();
        try {
            dsRequest.put("type", type);
            dsRequest.put("encKey", encKey);
            dsRequest.put("uuid", uuid);
            dsRequest.put("sig", sig);
            dsRequest.put("countryCode", countryCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error in getDSRequest" + e.getMessage());
        }

        return dsRequest;
    }

    private JSONObject buildDeviceInfo(String guid, String manufacturer, String model) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("guid", guid);
            deviceInfo.put("manufacturer", manufacturer);
            deviceInfo.put("model", model);
        } catch (JSONException e) {
            Log.e(TAG, "Error in getDeviceInfo:" + e.getMessage());
        }

        return deviceInfo;
    }

    private JSONObject buildProductInfo(String locale, String platform, String name,
                                        String version, String cv) {
        JSONObject productInfo = new JSONObject();
        try {
            productInfo.put("locale", locale);
            productInfo.put("platform", platform);
            productInfo.put("name", name);
            productInfo.put("version", version);
            productInfo.put("cv", cv);
            // Unlike the other fields, productClass is a fixed constant and is not taken from any
            // parameter.
            productInfo.put("productClass", "OPEN_MOBILE");
        } catch (JSONException e) {
            Log.e(TAG, "Error in getProductInfo:" + e.getMessage());
        }

        return productInfo;
    }

    /**
     * activationType is "email", "token" or "openid", chosen by the request-specific builders in
     * the progress state.
     */
    private JSONObject buildSdkInfo(String key, String appId, String activationType) {
        JSONObject sdkInfo = new JSONObject();
        try {
            sdkInfo.put("key", key);
            sdkInfo.put("appId", appId);
            sdkInfo.put("activationType", activationType);
        } catch (JSONException e) {
            Log.e(TAG, "Error in getSDKInfo:" + e.getMessage());
        }

        return sdkInfo;
    }

    /**
     * Selects which body onEnter builds and which timeout it uses. TOKEN and CREDENTIAL wait 60
     * seconds, OPENID waits 90.
     */
    private enum ActivationRequestType {
        TOKEN,
        CREDENTIAL,
        OPENID,
        VOUCHER
    }

    /**
     * Sends through the handler field as set by the latest activation. Delivery happens later on
     * that handler's looper thread, not inline.
     */
    private void sendHandlerMessage(int msgType, Object msgPayload) {
        Message msg = new Message();
        msg.what = msgType;
        msg.obj = msgPayload;
        handler.sendMessage(msg);
    }


    /**
     * Moves the machine from the download state to the done state. Per the transition table, this
     * event is only accepted from the download state.
     */
    private void postRequestDoneEvent(ActivationResponse activationResponse) {
        ActivationRequestDoneEvent evt = new ActivationRequestDoneEvent(activationResponse);
        stateMachine.postEvent(evt);
    }

    /**
     * Carries the request type, URL and credential into the payload that the progress state reads
     * on entry.
     */
    private void postRequestStartEvent(ActivationRequestType requestType, String url,
                                       ActivationConfig credential) {
        ActivationRequestStartEvent evt =
                new ActivationRequestStartEvent(requestType, url, credential);
        stateMachine.postEvent(evt);
    }

    /**
     * Carries the response into the download state. Per the table, it is accepted only while the
     * request is in progress.
     */
    private void postResponseDownloadEvent(ResponseDownloadType downloadType,
                                           ActivationResponse activationResponse) {
        ResponseDownloadEvent evt = new ResponseDownloadEvent(downloadType, activationResponse);
        stateMachine.postEvent(evt);
    }

    private void setHandlerAndJob(ActivationJob job, Handler handler) {
        this.handler = handler;
        this.job = job;
    }

    /**
     * Handler and job are stored before the machine is built, because the states' onEnter methods
     * read them. The URL comes from the job when one is given, otherwise from ServiceConfig.
     */
    void activateCredential(ActivationJob job, ActivationConfig credential, Handler handler) {
        Log.i(TAG, "starting credential activate");
        setHandlerAndJob(job, handler);
        stateMachine = new ActivationStateMachine(context, TAG);

        if (job != null)
            postRequestStartEvent(ActivationRequestType.CREDENTIAL,
                    job.getSdkActivationUrl(context), credential);
        else
            postRequestStartEvent(ActivationRequestType.CREDENTIAL,
                    ServiceConfig.getInstance(context).getSdkActivationUrl(), credential);
    }

    /**
     * Gson fills this class by matching JSON keys to field names, so renaming a field changes
     * which key is read. The same holds for every response class below.
     */
    public static class Principal implements NonObfuscateable {

        private String activationEmail;
        private String authToken;
        private String credType;
        private String password;
        private String userName;
        private String domain;
        private String prefix;
        private String sessionIdentifierPrefix;
        private String secret;
        private String realIdentity;
        private String ipassIdentity;

        public String getActivationEmail() {
            return activationEmail;
        }

        String getAuthToken() {
            return authToken;
        }

        String getCredType() {
            return credType;
        }

        public String getDomain() {
            return domain;
        }

        public String getIpassIdentity() {
            return ipassIdentity;
        }

        public String getPassword() {
            return password;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getRealIdentity() {
            return realIdentity;
        }

        String getSecret() {
            return secret;
        }

        public String getSessionIdentifierPrefix() {
            return sessionIdentifierPrefix;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * Registration counts as done only when status equals "OK" ignoring case. errCode is used only
     * for logging.
     */
    public static class DSRegisterResponse implements NonObfuscateable {
        private int errCode;
        private String errMsg;
        private String status;

        int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * dialerId is saved as the application's client ID after a successful download.
     */
    public static class ClientInfo implements NonObfuscateable {
        private String dialerId;

        public String getDialerId() {
            return dialerId;
        }
    }

    /**
     * All flags are strings. The code compares compressed against the literal "true", and url has
     * its spaces encoded before download.
     */
    public static class Resource implements NonObfuscateable {
        private String compressed;
        private String direction;
        private String encrypted;
        private String name;
        private String signed;
        private String url;

        String getCompressed() {
            return compressed;
        }

        public String getDirection() {
            return direction;
        }

        public String getEncrypted() {
            return encrypted;
        }

        public String getName() {
            return name;
        }

        public String getSigned() {
            return signed;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The resources list drives the download loop. The other fields are exposed to callers but are
     * not read in this file.
     */
    public static class JobData implements NonObfuscateable {
        private String date;
        private String id;
        private String initiatedBy;
        private String service;
        private List<Resource> resources;
        private String statusRequired;

        public String getDate() {
            return date;
        }

        public String getID() {
            return id;
        }

        public String getInitiatedBy() {
            return initiatedBy;
        }

        public List<Resource> getResources() {
            return resources;
        }

        public String getService() {
            return service;
        }

        public String getStatusRequired() {
            return statusRequired;
        }
    }

    /**
     * The field is named jobdata in lower case, so the JSON key must be "jobdata", not "jobData".
     */
    public static class Profile implements NonObfuscateable {
        private String customerId;
        private JobData jobdata;
        private String pin;
        private String profileId;
        private String profileVersion;

        public String getCustomerId() {
            return customerId;
        }

        JobData getJobData() {
            return jobdata;
        }

        public String getPin() {
            return pin;
        }

        public String getProfileId() {
            return profileId;
        }

        public String getProfileVersion() {
            return profileVersion;
        }
    }


    /**
     * Top-level reply. Only a status of exactly "SUCCESS" lets the flow reach the download state.
     */
    public static class ActivationResponse implements NonObfuscateable {
        private String status;
        private ClientInfo clientInfo;
        private Profile profile;
        private Principal principal;
        private List<UserEntitlement.Entitlement> entitlements;
        private DSRegisterResponse dsRegisterResponse;


        public ClientInfo getClientInfo() {
            return clientInfo;
        }

        DSRegisterResponse getDSRegisterResponse() {
            return dsRegisterResponse;
        }

        /**
         * Builds a new list on every call, empty when the reply has no entitlements. Callers can
         * therefore test size without a null check.
         */
        List<IEntitlementData> getEntitlements() {
            List<IEntitlementData> iEntitlementData = new ArrayList<IEntitlementData>();
            if (entitlements != null)
                iEntitlementData.addAll(entitlements);
            return iEntitlementData;
        }

        Principal getPrincipal() {
            return principal;
        }

        public Profile getProfile() {
            return profile;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Passed with the download event. Only ACTIVATION does any work in the download state; UPDATE
     * falls through after the shared setup.
     */
    private enum ResponseDownloadType {
        ACTIVATION,
        UPDATE
    }

    /**
     * Common base so every state of this flow shares the AbstractState constructor signature.
     */
    class ActivationState extends AbstractState {
        public ActivationState(String stateName, StateMachine stateMachine) {
            super(stateName, stateMachine);
        }
    }


    /**
     * The table defines one linear path: idle, then request in progress, then download, then done.
     * Each event class is accepted only from its single source state.
     */
    public class ActivationStateMachine extends StateMachine {
        private IdleState2 mIdleState;
        private ActivationRequestProgressState mRequestProgressState;
        private ResponseDownloadState mResponseDownlodState;
        private RequestDoneState mRequestDoneState;
        private ExitState2 mExitState;

        /**
         * Calls start right away, so activateCredential can post its first event on the newly
         * built instance.
         */
        public ActivationStateMachine(Context applicationContext, String ownerName) {
            super(applicationContext, "ActivationStateMachine", ownerName);
            super.start();

        }

        /**
         * Accepts the event unconditionally; none of the three handlers inspects the payload.
         */
        private boolean onActivationRequestStart() {
            return true;
        }

        private boolean onRequestDone() {
            return true;
        }

        private boolean onResponseDownloadEvent() {
            return true;
        }

        @Override
        protected void createStates() {
            mIdleState = new IdleState2(this);
            mRequestProgressState = new ActivationRequestProgressState(this);
            mResponseDownlodState = new ResponseDownloadState(this);
            mRequestDoneState = new RequestDoneState(this);
            mExitState = new ExitState2(this);
        }

        @Override
        public AbstractState getFinalState() {
            return mExitState;
        }

        @Override
        public AbstractState getInitialState() {
            return mIdleState;
        }

        @Override
        public String getOwnerName() {
            return null;
        }

        @Override
        protected void initializeTransitionTable() {
            addTransition(ActivationRequestStartEvent.class, mIdleState, mRequestProgressState);
            addTransition(ResponseDownloadEvent.class, mRequestProgressState, mResponseDownlodState);
            addTransition(ActivationRequestDoneEvent.class, mResponseDownlodState, mRequestDoneState);
        }

        /**
         * Dispatches on the exact event class, so a subclass of a known event falls through and
         * returns false, like any unknown event.
         */
        @Override
        protected boolean onEvent(StateMachineEvent event) {
            Class<?> eventClass = event.getClass();

            if (eventClass.equals(ActivationRequestStartEvent.class))
                return onActivationRequestStart();
            else if (eventClass.equals(ResponseDownloadEvent.class))
                return onResponseDownloadEvent();
            else if (eventClass.equals(ActivationRequestDoneEvent.class))
                return onRequestDone();
            else
                return false;
        }
    }

    private class ActivationRequestStartEvent extends StateMachineEvent {
        public ActivationRequestStartEvent(ActivationRequestType type, String url,
                                           ActivationConfig credential) {
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestPayload(type, url, credential);
        }
    }

    class ResponseDownloadEvent extends StateMachineEvent {
        public ResponseDownloadEvent(ResponseDownloadType downloadType,
                                     ActivationResponse activationResponse) {
            super("ResponseDownloadEvent");
            mPayload = new ResponseDownloadPayload(downloadType, activationResponse);
        }
    }


    /**
     * The event name passed to the base class differs from the class name; logs under that name
     * refer to this class.
     */
    class ActivationRequestDoneEvent extends StateMachineEvent {
        public ActivationRequestDoneEvent(ActivationResponse activationResponse) {
            super("RequestDoneEvent");
            mPayload = new RequestDonePayload(activationResponse);
        }
    }

    /**
     * Initial state. It only leaves on ActivationRequestStartEvent.
     */
    class IdleState2 extends ActivationState {
        public IdleState2(StateMachine stateMachine) {
            super("IdleState", stateMachine);
        }
    }

    /**
     * Does the whole network exchange inside onEnter and decides from the reply whether to advance
     * the machine or report failure.
     */
    private class ActivationRequestProgressState extends ActivationState {
        ActivationRequestProgressState(StateMachine stateMachine) {
            super("ActivationRequestProgressState", stateMachine);
        }

        /**
         * Used for CREDENTIAL requests, with activationType "email" and an empty token.
         */
        private JSONObject buildEmailRequest(ActivationConfig credential) {
            return buildPostData("email", credential, "");
        }

        /**
         * Any exception, including a failed construction, is logged and gives null. The request
         * then still goes out, just without registration fields.
         */
        private DSRegData fetchDsRegData() {
            try {
                DSRegistrar dsRegistrar = new DSRegistrar(mAppContext);
                Log.d(TAG, "Getting DSReg data start...");
                DSRegData dsRegData = dsRegistrar.getDSRegData("", "");
                Log.d(TAG, "DSReg data End...");
                return dsRegData;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }

        /**
         * Gathers app, locale, resource strings, device id, build data and the stored CNC token,
         * then fetches registration data. It delegates assembly to buildPostBody.
         */
        private JSONObject buildPostData(String activationType, ActivationConfig credential,
                                         String token) {
            String sdkKey;
            sdkKey = appPrefs.getSDKKey();
            String appId = mAppContext.getPackageName();
            String locale = Locale.getDefault().toString();
            String name = mAppContext.getString(R.string.entity_name);
            String version = mAppContext.getString(R.string.ipass_internal_version_number);
            String cv = mAppContext.getString(R.string.ipass_configuration_version);
            String guid = DeviceInfo.getSecuredDeviceId(mAppContext);
            // Manufacturer and model are XML-escaped even though they end up in JSON, so
            // characters such as '&' arrive escaped.
            String manufacturer = StringUtil.XmlEscape(Build.MANUFACTURER);
            String model = StringUtil.XmlEscape(Build.MODEL);
            String cncToken = CncPref.getInstance(mAppContext).getCncToken();

            String type = null;
            String encKey = null;
            String uuid = null;
            String sig = null;
            String countryCode = null;
            DSRegData dsRegData = fetchDsRegData();
            if (dsRegData != null) {
                // Each field is URL-decoded in turn. If one throws, the fields decoded before it
                // keep their values and the rest stay null; for example a bad uuid leaves type and
                // encKey set but uuid, sig and countryCode null.
                try {
                    type = URLDecoder.decode(dsRegData.mType, "UTF-8");
                    encKey = URLDecoder.decode(dsRegData.mEnckey, "UTF-8");
                    uuid = URLDecoder.decode(dsRegData.muuid, "UTF-8");
                    sig = URLDecoder.decode(dsRegData.mSig, "UTF-8");
                    countryCode = URLDecoder.decode(dsRegData.mCountryCode, "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            // The domain is logged only when a credential with a non-empty domain exists.
            if (credential != null && !StringUtil.isNullOrEmpty(credential.getDomain()))
                Log.i(TAG, "Guid = ", guid, ", Domain = ", credential.getDomain(), ",  Manufacturer = ",
                        manufacturer, ",  Model = ", model);
            else
                Log.i(TAG, "Guid = ", guid, ",  Manufacturer = ",
                        manufacturer, ",  Model = ", model);

            return buildPostBody(guid, sdkKey, appId, locale, "Android", name, version,
                    manufacturer, model, activationType, credential, token, type, encKey, uuid, sig, countryCode, cv, cncToken);
        }

        private JSONObject buildOpenIdRequest(String token) {
            return buildPostData("openid", null, token);
        }

        /**
         * The body has six top-level keys: cncToken, credentialsInfo, deviceInfo, productInfo,
         * sdkInfo and dsRequest.
         */
        private JSONObject buildPostBody(String guid, String key, String appId, String locale, String platform,
                                         String name, String version, String manufacturer, String model,
                                         String activationType, ActivationConfig credential,
                                         String token,
                                         String type, String encKey, String uuid, String sig, String countryCode, String cv, String cncToken) {
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("cncToken", cncToken);
                postBody.put("credentialsInfo", buildCredentialsInfo(credential, token));
                postBody.put("deviceInfo", buildDeviceInfo(guid, manufacturer, model));
                postBody.put("productInfo", buildProductInfo(locale, platform, name, version, cv));
                postBody.put("sdkInfo", buildSdkInfo(key, appId, activationType));
                postBody.put("dsRequest", buildDsRequest(type, encKey, uuid, sig, countryCode));
            } catch (JSONException e) {
                Log.e(TAG, "Error in getPostData: ", e.getMessage());
            }

            return postBody;
        }

        private JSONObject buildTokenRequest(String token) {
            return buildPostData("token", null, token);
        }

        /**
         * Malformed JSON gives null, which onEnter reports as UNKNOWN_ERROR. Empty replies never
         * reach here because callers check first.
         */
        private ActivationResponse parseActivationResponse(String json) {
            ActivationResponse activationResponse;
            try {
                activationResponse = new Gson().fromJson(json, ActivationResponse.class);
            } catch (JsonSyntaxException jse) {
                activationResponse = null;
                Log.e(TAG, jse.getMessage());
            }
            return activationResponse;
        }

        /**
         * Builds a new OkHttp client per call, with the same timeout for connect and read. The
         * call runs synchronously on the calling thread. The body string is returned whatever the
         * HTTP status, so error pages are parsed too. An IOException yields null.
         */
        private String postJson(String url, String data, int timeout) {
            String responseBody = null;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient client = builder.
                    connectTimeout(timeout, TimeUnit.SECONDS).
                    readTimeout(timeout, TimeUnit.SECONDS).
                    build();

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, data);
            Request request = new Request.Builder().url(url).
                    addHeader(acaKeyHeader, acaKeyValue).
                    post(body).
                    build();

            Response response;
            try {
                response = client.newCall(request).execute();
                if (response != null) {
                    if (response.headers() != null)
                        JsessionIdUtil.setCookieString(response.headers().get("Set-Cookie"));
                    ResponseBody responsebody = response.body();
                    if (responsebody != null)
                        responseBody = responsebody.string();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

            return responseBody;
        }

        private String sendTokenRequest(String url, String token) {
            return postJson(url, buildTokenRequest(token).toString(), 60);
        }

        /**
         * Order on entry: code 1, an IN_PROGRESS job report when a job exists, then the request
         * for the payload's type, then status handling. A payload of any other class does nothing.
         */
        @Override
        public void onEnter() {

            super.onEnter();

            Log.i(TAG, "ActivationRequestProgressState.onEnter");
            sendHandlerMessage(1, null);
            if (job != null)
                CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.IN_PROGRESS, false, "");
            OMPayload payload = super.getPayload();
            String jResponse = null;
            ActivationResponse activationResponse = null;
            if (payload != null && payload instanceof ActivationRequestPayload) {
                ActivationRequestPayload activationRequestPayload = (ActivationRequestPayload) payload;
                ActivationRequestType requestType = activationRequestPayload.getRequestType();
                switch (requestType) {
                    case TOKEN:
                        jResponse = sendTokenRequest(activationRequestPayload.getUrl(),
                                activationRequestPayload.getToken());
                        if (!StringUtil.isNullOrEmpty(jResponse))
                            activationResponse = parseActivationResponse(jResponse);
                        break;
                    // The credential request is the only branch that passes the stored credential;
                    // the others send an empty one.
                    case CREDENTIAL:
                        jResponse = postJson(activationRequestPayload.getUrl(),
                                buildEmailRequest(activationRequestPayload.getCredential()).toString(), 60);
                        if (!StringUtil.isNullOrEmpty(jResponse))
                            activationResponse = parseActivationResponse(jResponse);
                        break;
                    case OPENID:
                        jResponse = postJson(activationRequestPayload.getUrl(),
                                buildOpenIdRequest(activationRequestPayload.getToken()).toString(), 90);
                        if (!StringUtil.isNullOrEmpty(jResponse))
                            activationResponse = parseActivationResponse(jResponse);
                        break;
                    case VOUCHER:
                        ActivationRequestPayload requestPayload = activationRequestPayload;
                        String urlString = requestPayload.getUrl();
                        VoucherData voucherData = requestPayload.getVoucherData();
                        voucherData.getVoucherCode();
                        throw null;

                    default:
                        break;
                }

                // A parsed response whose status is null or empty is reported as UNKNOWN_ERROR.
                if (activationResponse != null) {
                    String status = activationResponse.getStatus();
                    if (!StringUtil.isNullOrEmpty(status)) {
                        // The comparison is exact and case-sensitive, so a reply of "success" goes
                        // to the failure branch with that status.
                        if (status.equals("SUCCESS"))
                            postResponseDownloadEvent(ResponseDownloadType.ACTIVATION, activationResponse);
                        else {
                            Log.e(TAG, "Activation failed because of " + status);
                            // Code -1 carries the server's status string so the caller can show
                            // the reason.
                            sendHandlerMessage(-1, status);
                        }
                    } else {
                        Log.e(TAG, "Activation failed because of missing status");
                        sendHandlerMessage(-2, "UNKNOWN_ERROR");
                    }
                } else {
                    Log.e(TAG, "Activation failed because of unknow error");
                    sendHandlerMessage(-2, "UNKNOWN_ERROR");
                }
            }
        }


        @Override
        public void onExit() {
            super.onExit();
        }
    }


    class RequestDoneState extends ActivationState {
        public RequestDoneState(StateMachine stateMachine) {
            super("RequestDoneState", stateMachine);
        }

        @Override
        public void onEnter() {

            super.onEnter();
            Log.i(TAG, "RequestDoneState.onEnter");

        }


        @Override
        public void onExit() {
            super.onExit();
        }
    }


    /**
     * Downloads the listed resources, then waits for the ProvisionManager callback.
     * activationResponse carries the reply from onEnter to that callback and is cleared when the
     * callback finishes.
     */
    private class ResponseDownloadState extends ActivationState implements ProvisionManager.IProcessDownloadResourceResult {
        private ActivationResponse activationResponse;

        ResponseDownloadState(StateMachine stateMachine) {
            super("ResponseDownloadState", stateMachine);
        }

        /**
         * Reports -1 with no payload and drops the stored reply. The machine does not transition,
         * so it stays in this state.
         */
        @Override
        public void onDownloadFail() {
            Log.d(TAG, "Profile download failed");
            sendHandlerMessage(-1, null);
            activationResponse = null;
        }

        /**
         * Order: validate, store entitlements, save credentials and identity data, handle
         * AutoAssigned, record registration status and client id, update activation state, then
         * notify and post the done event.
         */
        @Override
        public void onDownloadSucess() {

            Log.d(TAG, "Profile download successful");
            ActivationResponse response = activationResponse;
            // A reply without principal or clientInfo is treated as a failed download, because
            // both are dereferenced below.
            if (response.getPrincipal() == null || response.clientInfo == null) {
                onDownloadFail();
                return;
            }
            List<IEntitlementData> entitlementDataList = response.getEntitlements();

            // Entitlements are stored and applied only when at least one was returned; an empty
            // list leaves existing entitlement data untouched.
            if (entitlementDataList.size() > 0) {
                EntitlementEngine.getInstance(mAppContext).storeEntitlementData(entitlementDataList);
                EntitlementEngine.getInstance(mAppContext).applyEntitlement();
            }

            Principal principal = response.getPrincipal();
            ClientInfo clientInfo = response.clientInfo;

            userPref.setCredentials(principal.getPrefix(), principal.getUserName(),
                    principal.getDomain(), true);
            // A missing password is saved as an empty string rather than null.
            userPref.setPassword(StringUtil.null2Empty(principal.getPassword()));
            if (principal.getCredType() != null) {
                Log.i(TAG, "principal.CredType :" + principal.getCredType());
            }
            userPref.setDynamicCredData(principal.getCredType(), principal.getActivationEmail(),
                    principal.getSecret(), principal.getAuthToken());
            userPref.setSessionIdentifierPrefix(principal.getSessionIdentifierPrefix());
            userPref.setRealIdentity(principal.getRealIdentity());
            userPref.setIpassIdentity(principal.getIpassIdentity());


            // The credential type is matched ignoring case. AutoAssigned turns off account
            // settings and creates accounts through Config.
            if (StringUtil.isNullOrEmpty(principal.getCredType()) == false
                    && principal.getCredType().equalsIgnoreCase("AutoAssigned")) {
                ApplicationPrefs.getInstance(mAppContext).enableAccountSettings(false);
                Config.getInstance(mAppContext).createAccounts();
                Log.i(TAG, "Received AutoAssigned credentials.");
            }

            DSRegisterResponse dsRegisterResp = response.getDSRegisterResponse();
            DSRegistrar dsRegistrar = new DSRegistrar(mAppContext);
            if (dsRegisterResp != null) {
                Log.i(TAG, "DSStatus : ", dsRegisterResp.getStatus(), "DSErrorcode : ", dsRegisterResp.getErrCode());
                // Registered is true only for status "OK" ignoring case. A null status, any other
                // value or a missing response stores false.
                dsRegistrar.setDSRegistered(dsRegisterResp.getStatus() != null &&
                        dsRegisterResp.getStatus().compareToIgnoreCase("OK") == 0);
            } else {
                Log.e(TAG, "DSRegistrationResponse is null");
                dsRegistrar.setDSRegistered(false);
            }
            Log.i(TAG, "Client DialerId " + clientInfo.getDialerId());
            ApplicationPrefs.setClientID(mAppContext, clientInfo.getDialerId());

            // Only the stored value 3 leads to SolleVel.resume. Any other value is overwritten with
            // 2, so a second activation from state 3 resumes again rather than resetting the
            // state.
            boolean isResumed =
                    3 == appPrefs.getAppActivatedState();
            if (isResumed)
                SolleVel.resume(true);

            else
                appPrefs.setActivatedState(2);

            Log.i(TAG, "setActivatedState=ACTIVATED_COMPLETE");
            // Code 4 is sent after all preferences are written, so a handler reacting to it sees
            // the new values.
            sendHandlerMessage(4, null);
            appPrefs.setDeviceStatus(1);

            // The stored reply is posted before the field is cleared, moving the machine to the
            // done state.
            postRequestDoneEvent(activationResponse);
            activationResponse = null;
        }


        /**
         * Aborts any provisioning download already running, reports code 2, then resolves the
         * private "Profile_update" directory used for downloads.
         */
        @Override
        public void onEnter() {
            super.onEnter();

            Log.i(TAG, "ActivationResponseDownloadState.onEnter");
            provisionManager.abortDownloadIfInProgress();
            sendHandlerMessage(2, null);
            OMPayload payload = super.getPayload();
            if (payload != null && payload instanceof ResponseDownloadPayload) {
                ResponseDownloadPayload rdPayload = (ResponseDownloadPayload) payload;
                String folderName = "Profile_update";
                File pathName = mAppContext.getDir(folderName, Context.MODE_PRIVATE);
                iPassFile rootDir = new iPassFile(pathName.toString());
                ResponseDownloadType downloadType = rdPayload.getResponseDownloadType();
                // Stored on the state before the switch so the asynchronous success callback can
                // read it later.
                activationResponse = rdPayload.getActivationResponse();

                switch (downloadType) {

                    case UPDATE:

                        break;
                    case ACTIVATION:

                        boolean havingProfile = false, havingDirectory = false, havingPolicy = false;
                        boolean success = true;


                        Profile profile = activationResponse.getProfile();
                        // Becomes null when the profile or its job data is missing. Downloading is
                        // then skipped and processDownloadedData runs with all three flags false.
                        List<Resource> resource = profile != null && profile.getJobData() != null
                                ? profile.getJobData().getResources() : null;

                        ResourceDownloader resourceDownloader =
                                new ResourceDownloader(mAppContext, folderName);

                        // The directory is wiped and recreated only when there is at least one
                        // resource, so stale files from an earlier run are removed first.
                        if (null != resource && resource.size() >= 1) {
                            try {
                                Log.i(TAG, "Cleaning " + folderName + " directory");
                                rootDir.delete();
                                rootDir.mkdirs();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                sendHandlerMessage(-1, null);
                                return;
                            }


                            for (Resource res : resource) {

                                // Names are matched exactly and case-sensitively. Any other name
                                // is still downloaded but sets no flag.
                                if (res.getName().equals("Directory"))
                                    havingDirectory = true;
                                else if (res.getName().equals("Policy"))
                                    havingPolicy = true;
                                else if (res.getName().equals("Profile"))
                                    havingProfile = true;

                                // Spaces are the only characters encoded here; for example "a
                                // b.zip" becomes "a%20b.zip".
                                success = resourceDownloader.downloadToInternalMemory(res.getUrl().replace(" ", "%20"));
                                if (!success) {
                                    Log.e(TAG, String.format("download failed %s", res.getUrl()));
                                    // The first failed download stops the loop, so later resources
                                    // are not fetched.
                                    break;
                                }

                                // deCompressResource runs right after each download whose
                                // compressed flag is the string "true"; any other value skips
                                // extraction.
                                if (res.getCompressed().equals("true")) {
                                    success = resourceDownloader.deCompressResource();
                                    if (!success) {
                                        Log.e(TAG, "Error while extracting the zip file");
                                        break;
                                    }
                                }
                            }
                            // On any failure, -1 is sent and processDownloadedData is not called,
                            // so neither callback fires and the machine stays in this state.
                            if (!success) {
                                sendHandlerMessage(-1, null);
                                return;
                            }
                        }

                        // Passes the flags and handler, with this state as the callback. The
                        // ProvisionManager's result then arrives through onDownloadSucess or
                        // onDownloadFail.
                        provisionManager.processDownloadedData(havingDirectory,
                                havingPolicy, havingProfile, false, handler,
                                false, this);

                        break;
                    default:
                        break;
                }
            }
        }


        @Override
        public void onExit() {
            super.onExit();
            Log.d(TAG, "Profile download state exit");
        }
    }


    /**
     * Reported as the final state, though no entry in the transition table leads to it.
     */
    class ExitState2 extends ActivationState {

        public ExitState2(StateMachine stateMachine) {
            super("ExitState", stateMachine);
        }
    }


    /**
     * Holds the request type, URL and credential given to the constructor. Token and voucher data
     * are not assigned by it.
     */
    private class ActivationRequestPayload extends OMPayload {
        private ActivationRequestType requestType;
        private ActivationConfig credential;
        private String token;
        private String url;
        private VoucherData voucherData;

        ActivationRequestPayload(ActivationRequestType requestType, String url, ActivationConfig credential) {
            this.requestType = requestType;
            this.credential = credential;
            this.url = url;
        }

        ActivationRequestType getRequestType() {
            return requestType;
        }

        public ActivationConfig getCredential() {
            return credential;
        }

        public String getToken() {
            return token;
        }

        public String getUrl() {
            return url;
        }

        public VoucherData getVoucherData() {
            return voucherData;
        }
    }

    /**
     * Carries the download type and the parsed reply from the request state into the download
     * state.
     */
    class ResponseDownloadPayload extends OMPayload {

        private ResponseDownloadType responseDownloadType;
        private ActivationResponse activationResponse;

        public ResponseDownloadPayload(ResponseDownloadType downloadType,
                                       ActivationResponse activationResponse) {
            this.responseDownloadType = downloadType;
            this.activationResponse = activationResponse;
        }

        public ActivationResponse getActivationResponse() {
            return activationResponse;
        }

        public ResponseDownloadType getResponseDownloadType() {
            return responseDownloadType;
        }
    }

    class RequestDonePayload extends OMPayload {
        public RequestDonePayload(ActivationResponse activationResponse) {
        }
    }


}
