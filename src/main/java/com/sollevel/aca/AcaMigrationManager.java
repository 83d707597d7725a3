/*
 * Runs the client side of a credential migration and reissue exchange with a server. Listeners
 * subscribed in the constructor react to connectivity, provisioning, email-address and reissue
 * events, and each may post a start event to a small state machine. Entering the in-progress state
 * builds a JSON body from preferences, resources and device data and sends it. The HTTP callback
 * sends failures to processDefaultResponse and 200 replies to processHttpResponse, which
 * dispatches on the reply's "result" string and updates credentials, UI state and retry
 * timestamps. Each callback then posts a done event that returns the machine to idle, as does the
 * state timeout if no callback arrives.
 */
package com.sollevel.aca;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sollevel.R;
import com.sollevel.aca.OMAcaStateChangeEvent.AcaStateType;
import com.sollevel.auth.devicescape.DSRegData;
import com.sollevel.auth.devicescape.DSRegistrar;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.AcaPreference;
import com.sollevel.data.AccountsXml;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.update.ProvisionManager;
import com.sollevel.update.ProvisionManager.ProvisionOperationState;
import com.sollevel.update.ProvisionManager.ProvisionResult;
import com.sollevel.update.ProvisionManager.ProvisionStatus;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;
import com.sollevel.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages ACA credential migration, and aca reissue.
 *
 */
public class AcaMigrationManager
{
    /**
     * The product is built in int arithmetic and then widened: 60*60*24*1000 = 86,400,000, well
     * inside int range. has24HrsElapsed compares elapsed milliseconds against it.
     */
    private static final long TWENTY_FOUR_HRS_IN_MILISEC = (60 * 60 * 24 * 1000);
    private static final String TAG = "OM.AcaMigrationManager";

    public static final String ACA_ROAM_USER_MIGRATION = "aca_roam_user_migration";

    /*
     *  Server response results for the email request.
     */
    private static final String EMAIL_ADDRESS_REQUIRED = "emailRequired";
    /**
     * These result strings, and those below, are matched with equalsIgnoreCase in
     * processHttpResponse, so a reply of "emailrequired" selects the same branch as
     * "emailRequired".
     */
    private static final String INVALID_EMAIL_COMPANY_NOT_FOUND = "InvalidEmail_CompanyNotFound";
    private static final String VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND = "ValidEmail_FavoriteProfileNotFound";
    private static final String EMAIL_SENT = "EmailSent";
    private static final String AUTHORIZED_RETRY_LATER = "AuthorizedRetryLater";
    private static final String RS_AUTHORIZATIONFAILED_RETRY = "RS_AuthorizationFailed_Retry";
    /**
     * Bounds how many times an AuthorizedRetryLater reply reschedules a request.
     * mAuthorisedRetryCount starts at 0, so at most three delayed retries are posted before the
     * counter is reset and the normal 24-hour wait applies.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /*
     * Server response results for the credential request.
     */
    private static final String SUCCESS = "Success";
    /**
     * ServiceNotEnabled and ServerError share one branch that starts the 24-hour wait. NoAction
     * changes no timestamp and only keeps notifications open.
     */
    private static final String SERVICE_NOT_ENABLED = "ServiceNotEnabled";
    private static final String SERVER_ERROR = "ServerError";
    private static final String NO_ACTION = "NoAction";
    /**
     * POST response string for device deactivation.
     */
    private static final String DEACTIVATE_USER_SUSPENDED = "Deactivate_UserSuspended";

    // separates user name and domain
    private static final String DOMAIN_SEPARATOR = "@";

    /**
     * Static so that the static helpers can reach it. It is written only by the constructor, and
     * the singleton means it holds the context passed to the first getInstance call.
     */
    private static Context sContext;
    private static AcaMigrationManager _instance;
    private ConnectivityEventListener mConnectivityEventListener;
    private AcaEmailAddressProvidedListener mAcaEmailAddressProvidedListener;
    private AcaReissueEventListener mACAReissueEventListener;
    private ProvisioningEventListener mProvisionEventListener;
    private ICoreCallback mCallback;
    /**
     * Counts consecutive AuthorizedRetryLater replies. Every result branch resets it except
     * AuthorizedRetryLater, which increments it while retries remain, and
     * ValidEmail_FavoriteProfileNotFound, which leaves it as it is. HTTP failures do not touch it.
     */
    private int mAuthorisedRetryCount = 0;
    /**
     * Holds the most recent outcome recorded by setLastAcaSendEmailResponse. It stays null until a
     * SendEmail or RsUserRetry request gets a recorded reply.
     */
    private AcaMigrationResponse mLastAcaSendEmailResponse = null;
    AcaMigrationStateMachine mStateMachine;

    /**
     * Replaced by a new payload each time getPostParams or getEmailIdPostParams builds a request.
     * The response half is filled in later by sendAcaMigrationDiagEvent, and the same object
     * travels in the state-change events broadcast afterwards.
     */
    AcaMigrationDiagPayload mAcaDiagPayload;

    /**
     * The state machine is created, and started by its own constructor, before any listener is
     * subscribed, so a listener that fires at once always has a machine to post to.
     */
    private AcaMigrationManager(Context context)
    {
        sContext = context;

        mStateMachine = new AcaMigrationStateMachine(context, "OM.AcaMigrationStateMachine", TAG);

        registerConnectionEventListener();
        registerAcaReissueRequestListener();
        registerEmailAddressProvidedEventListener();
        registerProvisioningEventListener();
        SQMHelper.registerAcaMigrationListener(context);
    }

    private static void addDSData(JSONObject jsonObj)
    {
        try
        {
            DSRegistrar dsRegistrar = new DSRegistrar(sContext);
            DSRegData dsRegData = dsRegistrar.getDSRegData("", "");
            if (dsRegData != null)
            {
                jsonObj.put("dsRegType", dsRegData.mType);
                jsonObj.put("dsRegUuid", dsRegData.muuid);
                if (StringUtil.isNullOrEmpty(dsRegData.mEnckey))
                    jsonObj.put("dsRegKey", dsRegData.mKey);
                else
                    jsonObj.put("dsRegEncKey", dsRegData.mEnckey);
                jsonObj.put("dsRegSig", dsRegData.mSig);
                jsonObj.put("dsRegCountryCode", dsRegData.mCountryCode);
            }
        } catch (JSONException e)
        {
            Log.e(TAG, "getPostData: ", e.getMessage());
        }
    }

    /**
     * This method configures ACA dynamic credentials on reissue and migration scenarios.
     *
     * @param onConnectivityChangeReissue
     *          - indicates if reissue need to be considered on CONNECTED event
     */
    private synchronized void checkAndConfigureACACreds(boolean onConnectivityChangeReissue)
    {
        // Migration takes precedence over reissue: reissue is considered only when migration is
        // not chosen and the caller passed true. For example, with ACA enabled in accounts, manual
        // credentials and a stored migration attempt timestamp of 0, has24HrsElapsed(0) is true
        // and a migration request is started.
        ACARequestType requestType = null;
        if (isACAMigrationAllowed() &&
            has24HrsElapsed(ApplicationPrefs.getInstance(sContext).getACAMigrationAttemptTS()))
        {
            requestType = ACARequestType.AcaCredRequest;
        }
        else if (onConnectivityChangeReissue && needForACACredReissue() &&
                 has24HrsElapsed(ApplicationPrefs.getInstance(sContext).getACAReissueAttemptTS()))
        {
            requestType = ACARequestType.AcaCredReissueRequest;
        }

        if (requestType != null)
        {
            // send an event in order to get into RequestInProgress state
            sendAcaRequestStartEvent(requestType);
        }
        else
        {
            // Reached only when no request was started. It checks whether the account
            // configuration has stopped enabling ACA while migrated credentials are still in use.
            Config cfg = Config.getInstance(sContext);
            boolean acaEnabledInAccounts = cfg.isACAEnaledInAccounts();
            boolean fIsACAMigrated = (UserPref.getInstance(sContext).getCredType() ==
                                      EnumCredentialType.ACA_MIGRATED);

            // Only ACA_MIGRATED credentials are reverted here. AUTO_ASSIGNED credentials are left
            // in place even when ACA is disabled.
            if (!acaEnabledInAccounts && fIsACAMigrated)
            {
                /*
                 * Revert to non-aca creds if ACA is disabled in accounts and ACA migrated
                 * credentials are used.
                 */
                Log.i(TAG, "ACA is disabled in accounts, and ACAMigrated credentials are available..");
                restoreNonAcaCredentials(cfg);
            }
        }
    }

    private void closeNotifications()
    {
        mCallback.handleNotifications();
    }

    private boolean credentialsCheckRejected()
    {
        // The stored result is compared case-sensitively with "REJECTED". After a successful
        // reissue, handleSuccessResponse may reset this value to "UNRESOLVED", which stops the
        // reissue trigger.
        String strAuthResult = UserPref.getInstance(sContext).getAuthCheckResult();
        return strAuthResult.equals("REJECTED");
    }

    /**
     *
     * @param domainlist
     *              in case of aca deactivation domainlist is needed for making intent for
     *              AcaEmailVerifiedActivity.
     */
    private Intent getAcaEmaVerifiedScreenIntent(ArrayList<String> domainlist)
    {
        // Returns null when no callback is registered. handleAcaDeactivation then passes that null
        // intent on to the deactivation call.
        if (mCallback != null)
        {
            return mCallback.makeAcaEmaVerifiedScreenIntent(domainlist);
        }
        else
        {
            Log.e(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
            return null;
        }
    }

    private Intent getAcaEmailRequiredIntent(ArrayList<String> domainList)
    {
        // Like the previous method, this yields null without a callback, and the EmailRequired
        // branch still goes on to handleAcaDeactivation.
        Intent retVal = null;
        if (mCallback != null)
        {
            retVal = mCallback.makeAcaEmailRequiredIntent(domainList);
        }
        else
        {
            Log.e(TAG, "makeAcaEmailRequiredIntent : Callback is null!");
        }
        return retVal;
    }

    /**
     *
     * @param jsonResult
     * @return aca credential in the format prefixusername@domain
     */
    private String getCredFromJsonResponse(String jsonResult)
    {
        // Used only to fill the username in diagnostic response data. Values that were parsed
        // before a JSON error are kept, and the broad catch means a malformed reply still produces
        // a result rather than an exception.
        String cred = "";
        String prefix = "";
        String domain = "";
        String username = "";

        try
        {
            JSONObject rootObject = new JSONObject(jsonResult);

            // A reply with no credentials object, or a null one, gives an empty string before any
            // formatting.
            if (rootObject.isNull("credentials"))
            {
                Log.i(TAG, "null credentials");
                return "";
            }

            JSONObject credObject = rootObject.getJSONObject("credentials");

            if (!credObject.isNull("prefix"))
            {
                prefix = credObject.getString("prefix");
            }
            else
            {
                Log.i(TAG, "handleSuccessResponse: prefix value is null");
            }

            if (!credObject.isNull("username"))
            {
                username = credObject.getString("username");
            }
            else
            {
                Log.i(TAG, "handleSuccessResponse: username value is null");
            }

            if (!credObject.isNull("domain"))
            {
                domain = credObject.getString("domain");
            }
            else
            {
                Log.i(TAG, "handleSuccessResponse: domain value is null");
            }

        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

        // Without a username the result stays empty even when prefix and domain are present. With
        // username "u", prefix "p" and domain "d", it becomes "pu@d".
        if (!StringUtil.isNullOrEmpty(username))
            cred = String.format("%s%s@%s", prefix, username, domain);

        // An empty domain formats as "pu@". The trailing separator is then removed, giving "pu".
        if (cred.endsWith(DOMAIN_SEPARATOR))
        {
            StringBuffer sb = new StringBuffer(cred);
            sb.deleteCharAt(sb.length() - 1);
            cred = sb.toString();
        }

        Log.i(TAG,"Cred from JSON response :", Util.addEncDelimiter(Util.obfuscateParam(cred, username, 2, false)));

        return cred;
    }

    private String getDeviceStatus(String response)
    {
        String status = "";
        try
        {
            JSONObject jObject = new JSONObject(response);
            status = (String) jObject.get("status");

        } catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return status;
    }

    /**
     * Method parses the domain list from HTTP response.
     */
    private ArrayList<String> getDomainList(String jsonResult)
    {
        // Returns an empty list when "emaildetails" or "domainlist" is missing. If an error occurs
        // while reading the array, the entries already copied are kept.
        ArrayList<String> domainList = new ArrayList<String>();

        try
        {
            JSONObject jObject = new JSONObject(jsonResult);
            JSONObject emailDetails = jObject.getJSONObject("emaildetails");
            JSONArray domains = emailDetails.getJSONArray("domainlist");
            int count = domains.length();
            for (int i = 0; i < count; i++)
            {
                domainList.add(domains.getString(i));
            }
        } catch (JSONException e)
        {
            Log.e(TAG, "getDomainList", e.getMessage());
        }

        return domainList;
    }

    /**
     * Method parses the Email address string from HTTP response.
     */
    private String getEmailAddress(String jsonResult)
    {
        String emailAddress = "";

        try
        {
            JSONObject jObject = new JSONObject(jsonResult);
            JSONObject emailDetails = jObject.getJSONObject("emaildetails");
            if (!emailDetails.isNull("email"))
            {
                emailAddress = (String) emailDetails.get("email");
            }
        } catch (JSONException e)
        {
            Log.e(TAG, "getEmailAddress", e.getMessage());
        }

        return emailAddress;
    }

    /**
     * Get HTTP post data to send email for ACA.
     *
     * @return HTTP post data
     */
    private static String  getEmailIdPostData(String lang,
                                     String platform,
                                     String appName,
                                     String productName,
                                     String productVersion,
                                     String pk,
                                     String guid,
                                     String manufacturer,
                                     String model,
                                     String emailid,
                                     String profileId
                                     )
    {
        // The body carries product, device, profile and language fields plus the email address,
        // but no username or password. On a JSON error it returns an empty string, which is then
        // sent as the body.
        String postData = "";

        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("targetclass", appName);
            jsonObj.put("targetplatform", platform);
            jsonObj.put("prodname", productName);
            jsonObj.put("prodversion", productVersion);
            jsonObj.put("profile", profileId);

            jsonObj.put("lang", lang);
            jsonObj.put("guid", guid);
            jsonObj.put("manufacturer", manufacturer);
            jsonObj.put("model", model);

            jsonObj.put("emailaddress", emailid);

            postData = jsonObj.toString();

        } catch (JSONException e)
        {
            Log.e(TAG, "getEmailIdPostData: ", e.getMessage());
        }

        return postData;
    }

    private String getEmailIdPostParams(String emailId) throws UnsupportedEncodingException {
        // Manufacturer and model are XML-escaped before being put into the JSON body, as in
        // getPostParams.
        String pk = EncryptionUtil.getPublicKey();      // public key.

        String appName = sContext.getString(R.string.target_class); // target class.
        String productName = sContext.getString(R.string.entity_name);
        String productVersion = sContext.getString(R.string.ipass_internal_version_number);
        String lang = Locale.getDefault().toString();
        String guid = DeviceInfo.getSecuredDeviceId(sContext);

        String manufacturer = StringUtil.XmlEscape(Build.MANUFACTURER);
        String model = StringUtil.XmlEscape(Build.MODEL);

        Log.i(TAG, "manufacturer:", manufacturer, "model:", model);

        Config cfg = Config.getInstance(sContext);
        // The profile id comes from AcaPreference, not Config. handleEmailAddressRequired saved it
        // when the server first asked for an email, so the email request names that profile even
        // if the configuration has changed since.
        String profileId = AcaPreference.getProfileId(sContext);
        String customerId = cfg.getCompanyID();

        String userNAI = getUserNAI();

        UserPref userPref = UserPref.getInstance(sContext);
        String password = userPref.getPassword();

        // A new diagnostic payload is made per request. It records only whether a password exists,
        // and it uses empty dialer id and session prefix because this body never sends them.
        mAcaDiagPayload = new AcaMigrationDiagPayload();
        this.setAcaRequestParams(mAcaDiagPayload.mRequestParams,
                                 lang, "Android", appName, productName, productVersion,
                                 guid, manufacturer, model, userNAI,
                                 !StringUtil.isNullOrEmpty(password),
                                 profileId, customerId, emailId, "", "",
                                 ACARequestType.SendEmail);

        return getEmailIdPostData(lang,
                                  "Android",
                                  appName,
                                  productName,
                                  productVersion,
                                  pk,
                                  guid,
                                  manufacturer,
                                  model,
                                  emailId,
                                  profileId);
    }

    /**
     * get singleton instance of AcaMigrationManager object.
     *
     * @param context
     * @return
     */
    public static synchronized AcaMigrationManager getInstance(Context context)
    {
        // Synchronized lazy creation. Only the first caller's context is used, and later calls
        // return the same instance whatever context they pass.
        if (_instance == null)
            _instance = new AcaMigrationManager(context);
        return _instance;
    }

    /**
     * Get HTTP post data for ACA migration.
     *
     * @return HTTP post data
     */
    private static String getPostData(String lang,
                                      String platform,
                                      String appName,
                                      String productName,
                                      String productVersion,
                                      String guid,
                                      String manufacturer,
                                      String model,
                                      String userId,
                                      String passwd,
                                      String profileId,
                                      String customerId,
                                      String email_id,
                                      String clientId,
                                      String sessionIdentifierPrefix)
    {
        // Dialer id, email address and session prefix are added only when non-empty, so migration
        // requests, which pass empty email and prefix, omit those keys entirely. A JSON error
        // yields an empty body.
        String postData = "";

        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("username", userId);
            jsonObj.put("password", passwd);
            jsonObj.put("targetclass", appName);
            jsonObj.put("targetplatform", platform);
            jsonObj.put("prodname", productName);
            jsonObj.put("prodversion", productVersion);
            jsonObj.put("lang", lang);
            jsonObj.put("guid", guid);
            jsonObj.put("profile", profileId);
            jsonObj.put("customer", customerId);
            jsonObj.put("manufacturer", manufacturer);
            jsonObj.put("model", model);
            if (!StringUtil.isNullOrEmpty(clientId))
            {
                jsonObj.put("dialerid", clientId);
            }
            if (!StringUtil.isNullOrEmpty(email_id))
                jsonObj.put("emailaddress", email_id);

            if(!StringUtil.isNullOrEmpty(sessionIdentifierPrefix))
                jsonObj.put("sessionIdentifierPrefix", sessionIdentifierPrefix);

            postData = jsonObj.toString();

        } catch (JSONException e)
        {
            Log.e(TAG, "getPostData: ", e.getMessage());
        }

        return postData;
    }

    private String getPostParams(ACARequestType requestType) throws UnsupportedEncodingException {
        String appName = sContext.getString(R.string.target_class);     // target class
        String productName = sContext.getString(R.string.entity_name);  // product name.
        String productVersion = sContext.getString(R.string.ipass_internal_version_number);
        String lang = Locale.getDefault().toString();
        String guid = DeviceInfo.getSecuredDeviceId(sContext);

        String manufacturer = StringUtil.XmlEscape(Build.MANUFACTURER);
        String model = StringUtil.XmlEscape(Build.MODEL);
        Log.i(TAG, "manufacturer:", manufacturer, "model:", model);

        Config cfg = Config.getInstance(sContext);
        // Migration and reissue requests take the profile id from the current Config, unlike the
        // email request, which uses the profile id saved in AcaPreference.
        String profileId = cfg.getProfileID();
        String customerId = cfg.getCompanyID();

        String userNAI = this.getUserNAI();

        UserPref userPref = UserPref.getInstance(sContext);
        String password = userPref.getPassword();

        String dialerId = ApplicationPrefs.getInstance(sContext).getClientID();

        String email_id = "";
        String sessionIdentifierPrefix = "";
        /*
         * Send email id and session identifier prefix only for aca reissue.
         */
        if (requestType == ACARequestType.AcaCredReissueRequest)
        {
            email_id = userPref.getActivationEmail();
            sessionIdentifierPrefix = UserPref.getInstance(sContext).getSessionIdentifierPrefix();
        }

        // The diagnostic payload is rebuilt before the body, so a later sendAcaMigrationDiagEvent
        // attaches response data to this request's parameters.
        mAcaDiagPayload = new AcaMigrationDiagPayload();
        this.setAcaRequestParams(mAcaDiagPayload.mRequestParams,
                                 lang, "Android", appName, productName, productVersion,
                                 guid, manufacturer, model, userNAI,
                                 !StringUtil.isNullOrEmpty(password),
                                 profileId, customerId, email_id, dialerId, sessionIdentifierPrefix,
                                 requestType);

        return getPostData(lang,
                           "Android",
                           appName,
                           productName,
                           productVersion,
                           guid,
                           manufacturer,
                           model,
                           userNAI,
                           password,
                           profileId,
                           customerId,
                           email_id,
                           dialerId,
                           sessionIdentifierPrefix);
    }

    /**
     * Method parses the result from HTTP response.
     *
     * @param response
     * @return result string
     */
    private String getResult(String response)
    {
        // Returns an empty string when the reply cannot be parsed or has no "result".
        // processHttpResponse then treats it as an unknown result.
        String result = "";
        try
        {
            JSONObject jObject = new JSONObject(response);
            result = (String) jObject.get("result");
        } catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Create/build userNAI from prefix, userName and domain.
     *
     * @return NAI (userName@domain)
     */
    private String getUserNAI()
    {

        // Builds the user identity sent in request bodies from the stored prefix, user name and
        // domain, using the same rules as getCredFromJsonResponse.
        UserPref userPref = UserPref.getInstance(sContext);
        String prefix = userPref.getPrefix();
        String userName = userPref.getUserName();
        String domain = userPref.getDomain();

        String userNAI = "";

        // An empty user name gives an empty identity even when prefix and domain exist. Prefix
        // "x", user "bob" and domain "d" give "xbob@d".
        if (!StringUtil.isNullOrEmpty(userName))
            userNAI = String.format("%s%s@%s", prefix, userName, domain);

        // An empty domain would leave "xbob@". Removing the final character gives "xbob".
        if (userNAI.endsWith(DOMAIN_SEPARATOR))
        {
            StringBuffer sb = new StringBuffer(userNAI);
            sb.deleteCharAt(sb.length() - 1);
            userNAI = sb.toString();
        }

        Log.i(TAG, "userNAI: ", Util.obfuscateParam(userNAI, userName, 2, true));

        return userNAI;
    }

    /**
     * handles deactivation of the client
     */
    private void handleAcaDeactivation(Intent acaActivityIntent, AcaStateType acaStateChangeType)
    {
        // A non-zero activated state means the client is activated. It is then deactivated through
        // ProvisionManager with the supplied intent. Otherwise the intent is ignored and the
        // email-verified screen is shown with the stored domain list.
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);
        if (appPrefs.getAppActivatedState() != 0)
        {
            EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(acaStateChangeType,
                                mAcaDiagPayload, EnumCredentialType.ACA_MIGRATED));
            // The base version is saved, and the deactivated flag set, only when it is non-zero. A
            // zero version still leads to deactivation but leaves these ACA preferences unchanged.
            int clientBaseVer = appPrefs.getClientBaseVersion();
            if (clientBaseVer != 0)
            {
                /*
                 * Save current client base version in ACA preference and set the aca
                 * deactivated flag.
                 */
                AcaPreference.saveClientBaseVersion(sContext, clientBaseVer);
                AcaPreference.setAcaDeactivated(sContext, true);
                Log.i(TAG, "Setting aca deactivated true, clientBaseVersion: ", clientBaseVer);
                AcaPreference.setAcaDeactivationStateAndVersion(sContext, true, clientBaseVer);
            }

            ProvisionManager.getInstance(sContext).deactivate(false, true, acaActivityIntent);
        }
        else
        {
            ArrayList<String> domainList = AcaPreference.getAcaDomainList(sContext);
            handleEmailVerifiedResponse(domainList);
            Log.i(TAG, "Client is already deactivated");
        }
    }

    private void handleAcaSucceeded()
    {
        // The state change is broadcast before the callback runs, so listeners see the success
        // event even when no callback is registered.
        OMAcaStateChangeEvent acaStatechg = new OMAcaStateChangeEvent(AcaStateType.aca_success, mAcaDiagPayload, EnumCredentialType.ACA_MIGRATED);
        EventCenter.getInstance().broadcast(acaStatechg);
        if (mCallback != null)
            mCallback.handleAcaSucceeded();
        else
            Log.e(TAG, "handleAcaSucceeded : Callback is null!");
    }
    
    /**
     * Saves the profile id and collects logs when email verification has not started yet.
     */
    private void handleEmailAddressRequired(ArrayList<String> emailDomainList)
    {
        // The profile id is saved only on the first EmailRequired reply. processHttpResponse sets
        // EMAIL_VERIFICATION_START right after calling this, so later replies find that state and
        // keep the profile id saved earlier.
        if (AcaUIState.EMAIL_VERIFICATION_START.ordinal() == AcaPreference.getAcaUIState(sContext))
        {
            Log.i(TAG, "Already set EMAIL_VERIFICATION_START, not launching AcaEmailVerificationStartActivity..");
        }
        else
        {
            String profileId = Config.getInstance(sContext).getProfileID();
            /*
             * Save profile id in preferences, so that it can be used while sending email id for ACA.
             */
            AcaPreference.setProfileId(sContext, profileId);

            Log.collectLog("ACA_MIGRATION");
        }
    }

    /**
     * Launches the email verified screen through the callback.
     */
    private void handleEmailVerifiedResponse(
        ArrayList<String> domainList)
    {
        if (mCallback != null)
            mCallback.launchAcaEmailVerifiedActivity(domainList);
        else
            Log.e(TAG, "launchAcaEmailVerifiedActivity : Callback is null!");
    }

    /**
     * Handles a roam server user whose authorization failed: a failed retry is reported,
     * otherwise the user is informed through the callback.
     */
    private void handleRoamServerUser(int requestType)
    {
        // An RsUserRetry request that fails again is reported to listeners as
        // RS_USER_RETRY_FAILED. Any other request type notifies the callback only on the first
        // such reply, because the UI state set below blocks repeat notifications.
        Log.i(TAG, "handleRoamServerUser");
        if (requestType == ACARequestType.RsUserRetry.ordinal())
        {
            Log.collectLog("ACA_MIGRATION");
            sendAcaMigrationResponseEvent(AcaMigrationResponse.RS_USER_RETRY_FAILED);
        }
        else
        {
            // Once the UI state is RS_USER_TRY_AFTER_AUTH_SUCCESS, the connectivity listener stops
            // starting requests on CONNECTED. It then waits for a login success on a GIS Wi-Fi
            // network and posts a migration request there.
            int uiState = AcaPreference.getAcaUIState(sContext);
            if (uiState != AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal())
            {
                Log.collectLog("ACA_MIGRATION");
                if (uiState != AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal())
                   AcaPreference.setAcaUIState(sContext, AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());
                if (mCallback != null)
                    mCallback.handleRoamServerUser();
                else
                    Log.e(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
            }       
        }
    }

    /**
     * Process http success response data for ACA migration.
     *
     * @param jsonResult
     *              the password is only set when the response contains one.
     */
    private synchronized void handleSuccessResponse(String jsonResult, int requestType)
    {
        // Every field defaults to an empty string except password. A null password means the reply
        // carried none, and the stored password is then left unchanged.
        String prefix = "";
        String userName = "";
        String domain = "";
        String credType = "";
        String acaAct = "";
        String acaSecret = "";
        String acaUserAuthToken = "";
        String password = null;
        String dialerId = "";
        String sessionIdentifierPrefix = "";

        try
        {
            JSONObject rootObject = new JSONObject(jsonResult);

            // Without a credentials object, credType stays empty and the type check below rejects
            // the reply, so nothing is stored.
            if (!rootObject.isNull("credentials"))
            {
                JSONObject credObject = rootObject.getJSONObject("credentials");
                if (!credObject.isNull("prefix"))
                {
                    prefix = credObject.getString("prefix");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: prefix value is null");
                }

                if (!credObject.isNull("username"))
                {
                    userName = credObject.getString("username");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: username value is null");
                }

                if (!credObject.isNull("domain"))
                {
                    domain = credObject.getString("domain");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: domain value is null");
                }

                if (!credObject.isNull("password"))
                {
                    password = credObject.getString("password");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: password value is null");
                }

                if (!credObject.isNull("credtype"))
                {
                    credType = credObject.getString("credtype");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: credtype value is null");
                }

                if (!credObject.isNull("activationemail"))
                {
                    acaAct = credObject.getString("activationemail");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: activationemail value is null");
                }

                if (!credObject.isNull("secret"))
                {
                    acaSecret = credObject.getString("secret");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: secret value is null");
                }

                if (!credObject.isNull("authtoken"))
                {
                    acaUserAuthToken = credObject.getString("authtoken");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: authtoken value is null");
                }

                if (!credObject.isNull("sessionIdentifierPrefix"))
                {
                    sessionIdentifierPrefix = credObject.getString("sessionIdentifierPrefix");
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: sessionIdentifierPrefix value is null");
                }
            }

            // The dialer id is read from the top level of the reply, not from the credentials
            // object.
            if (!rootObject.isNull("dialerId"))
            {
                dialerId = rootObject.getString("dialerId");
            }
            else
            {
                Log.i(TAG, "handleSuccessResponse: dialerId value is null");
            }

            // Only the types ACAMigrated and AutoAssigned, in any letter case, are accepted. Any
            // other value, including an empty one, only logs a warning, and no preference is
            // changed.
            if (StringUtil.isNullOrEmpty(credType) == false &&
               (credType.equalsIgnoreCase("ACAMigrated") || credType.equalsIgnoreCase("AutoAssigned")))
            {
                // change client state to aca migrated on suceeded response.
                if ((ACARequestType.AcaCredRequest.ordinal() == requestType) ||
                    (ACARequestType.RsUserRetry.ordinal() == requestType))
                {
                    Log.i(TAG, "aca migration request succeeded..");

                    /*
                     * Before updating non-aca credentials and reverting to ACA creds, store current
                     * non-aca credentials.
                     */
                    storeNonAcaCredentials();
                    
                    // The UI state is saved as SUCCEEDED before the success event is broadcast, so
                    // launchAcaUI called from a listener already sees it.
                    AcaPreference.setAcaUIState(sContext, AcaUIState.SUCCEEDED.ordinal());
                    handleAcaSucceeded();
                }
                
                Log.i(2, TAG, "Received aca creds- prefix:", prefix, " username:",
                      Util.addEncDelimiter(userName), " domain:", domain);

                UserPref userPref = UserPref.getInstance(sContext);
                /*
                 * Save session id prefix in user preferences before setting credentials.
                 */
                userPref.setSessionIdentifierPrefix(sessionIdentifierPrefix);
                /*
                 * The credentials should be set together.(if you set prefix
                 * here, you have to set domain too)
                 */
                userPref.setCredentials(prefix, userName, domain, true);
                // An explicit empty password in the reply is stored as empty. Only a missing or
                // null one keeps the old password.
                if (password != null)
                    userPref.setPassword(password);

                boolean acaReissueCredType = (ACARequestType.AcaCredReissueRequest.ordinal() ==
                                              requestType);

                /*
                 * On reissue keep the credential type that is already stored.
                 */
                if (acaReissueCredType)
                {
                    EnumCredentialType credEnumType = userPref.getCredType();
                    if (credEnumType == EnumCredentialType.ACA_MIGRATED)
                    {
                        credType = "ACAMigrated";
                    }
                    else if (credEnumType == EnumCredentialType.AUTO_ASSIGNED)
                    {
                        credType = "AutoAssigned";
                    }
                }

                userPref.setDynamicCredData(credType, acaAct, acaSecret, acaUserAuthToken);

                ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);
                // Account settings are disabled, and the accounts are then rebuilt from the
                // configuration, so the new credentials are in effect when the reissue event below
                // is broadcast.
                appPrefs.enableAccountSettings(false);

                Config accountConfig = Config.getInstance(sContext);
                accountConfig.createAccounts();

                Log.i(TAG, "Migrated to or received AutoAssigned credentials.");

                /*
                 * Save dialer id after the ACA migration succeeded event has been sent.
                 */
                saveDialerId(dialerId);

                if (acaReissueCredType)
                {
                    Log.i(TAG, "aca cred reissue request succeeded..");

                    /*
                     * Broadcast event to process aca reissue response.
                     */
                    OMAcaStateChangeEvent acaStatechg = new OMAcaStateChangeEvent(
                                AcaStateType.aca_reissue_success,
                                                mAcaDiagPayload, EnumCredentialType.ACA_MIGRATED);
                    EventCenter.getInstance().broadcast(acaStatechg);

                    Config cfg = Config.getInstance(sContext);

                    // Reset the state to unresolved if the creds check is enabled
                    if (cfg.isCheckCredEnabled())
                        userPref.setAuthCheckResult("UNRESOLVED");
                }
            }
            else
            {
                Log.w(TAG, "Invalid credentials type: ", credType);
            }
        } catch (Exception e)
        {
            // Any exception ends the method. Steps already done, such as stored credentials or a
            // broadcast success event, stay in effect.
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     *  handles server response of aca deactivation case.
     *  if user is in activated state and server responded with DEACTIVATE_USER_SUSPENDED, it means user is suspended,
     *  in this case the intent is taken from the callback and the client is deactivated.
     */
    private void handleUserSuspendedInActivated()
    {
        // The callback supplies the intent handed to deactivation. Without a callback,
        // deactivation still runs with a null intent.
        Intent intent = null;

        if (mCallback != null)
            intent = mCallback.handleUserSuspendedInActivated();
        else
            Log.e(TAG, "handleUserSuspendedInActivated : Callback is null!");

        handleAcaDeactivation(intent, AcaStateType.aca_user_suspended_deactivated);
    }
    /**
     *  handles server response of aca deactivation case.
     *  if user is in deactivated state and server responded with DEACTIVATE_USER_SUSPENDED, it means user is suspended,
     *  in this case the callback is informed.
     */
    private void handleUserSuspendedInDeactivated()
    {
        if (mCallback != null)
            mCallback.handleUserSuspendedInDeactivated();
        else
            Log.e(TAG, "handleUserSuspendedInDeactivated : Callback is null!");
    }

    /**
     * A stored timestamp of 0 means "try now": with prev 0 the delta equals the current time and
     * the result is true, without the "elapsed" log line. With prev one hour ago, 3,600,000 is
     * below 86,400,000 and the result is false. A timestamp in the future gives a negative delta,
     * so also false.
     */
    private boolean has24HrsElapsed(long prevTimeStamp)
    {
        long currTimeStamp = System.currentTimeMillis();
        Log.i(TAG, "Current timestamp:", String.valueOf(currTimeStamp), " Last check timestamp:", String.valueOf(prevTimeStamp));
        long delta = currTimeStamp - prevTimeStamp;
        if (delta >= TWENTY_FOUR_HRS_IN_MILISEC)
        {
            if (prevTimeStamp > 0)
                Log.i(TAG, "24 hrs have elapsed");
            return true;
        }
        Log.i(TAG, "24 hrs have not elapsed");
        return false;
    }

    /**
     * Method checks if ACA credentials or their dynamic password parameters are missing.
     *
     * @return true if a re-issue is required
     */
    private boolean isACACredEmpty()
    {
        // Reports empty when user name or domain is missing, or when both are present but the auth
        // token or the secret is missing. It returns false only when all four values are
        // non-empty.
        UserPref uPref = UserPref.getInstance(sContext);
        String username = uPref.getUserName();
        String domain = uPref.getDomain();

        boolean empty = true;

        if (!StringUtil.isNullOrEmpty(username) && !StringUtil.isNullOrEmpty(domain))
        {
            String acaUserAuthToken = uPref.getAcaUserAuthToken();
            String acaSecret = uPref.getAcaSecret();
            if (!StringUtil.isNullOrEmpty(acaUserAuthToken) && !StringUtil.isNullOrEmpty(acaSecret))
                empty = false;
            else
                Log.i(TAG, "isACACredEmpty: dynamic password param/s missing, re-issue required..");
        }

        return empty;
    }

    /**
     * Method checks if : 
     * 1. ACA is enabled in accounts, 
     * 2. Available credentials are not ACA migrated or auto assigned
     * 
     * @return true if ACA migration is allowed
     *          false otherwise
     */
    private boolean isACAMigrationAllowed()
    {
        // Migration is allowed only when the account configuration enables ACA and the stored
        // credential type is neither ACA_MIGRATED nor AUTO_ASSIGNED. With ACA disabled, it returns
        // false whatever the type.
        Config cfg = Config.getInstance(sContext);
        boolean acaEnabledInAccounts = cfg.isACAEnaledInAccounts();

        UserPref uPref = UserPref.getInstance(sContext);
        EnumCredentialType credType = uPref.getCredType();
        boolean fIsACAMigrated = ((credType == EnumCredentialType.ACA_MIGRATED) ||
                                  (credType == EnumCredentialType.AUTO_ASSIGNED));

        boolean allowed = false;

        if (acaEnabledInAccounts)
        {
            if (!fIsACAMigrated)
            {
                Log.i(TAG, "ACA is enabled in accounts, but ACA credentials are not available..initiating ACA migration process");
                allowed = true;
            }
            else
            {
                Log.i(TAG, "Already migrated to ACA");
            }
        }

        return allowed;
    }

    /**
     * Validate the provision result for the following success criteria
     * <p/>
     * 1. Provision operation is complete and 2. Provision result is
     * successful.
     * <p/>
     *
     * @param operationState
     *            the provisioning operation state
     * @param provisionResult
     *            the provision result
     * @return true if the provision operation is completed with success, false
     *         otherwise
     */
    private boolean isProvisionSuccessful(
        ProvisionOperationState operationState,
        ProvisionResult provisionResult)
    {
        // Any other operation state, or a completed operation with a non-success result, counts as
        // unsuccessful. The provisioning listener then does nothing.
        return (operationState == ProvisionOperationState.PROVISION_COMPLETED &&
                provisionResult == ProvisionResult.SUCCESS);
    }

    private void launchAcaDeactivatedActivity()
    {
        if (mCallback != null)
            mCallback.launchAcaDeactivatedActivity();
        else
            Log.e(TAG, "launchAcaDeactivatedActivity : Callback is null!");
    }

    private void launchAcaSucceededActivity()
    {
        if (mCallback != null)
            mCallback.launchAcaSucceededActivity();
        else
            Log.e(TAG, "launchAcaSucceededActivity : Callback is null!");
    }

    /**
     * Launch AcaEmailVerifyStartActivity with the domain list.
     *
     * @param acaDomainList domain list
     */
    private void launchEmailVerificationStartActivity(ArrayList<String> acaDomainList)
    {
        if (mCallback != null)
            mCallback.launchEmailVerificationStartActivity(acaDomainList);
        else
            Log.e(TAG, "launchEmailVerificationStartActivity : Callback is null!");
    }

    /**
     * Method checks, for auto assigned credentials, if : 
     * 1. ACA dynamic credentials are missing, or
     * 2. user's credential check is rejected
     * 
     * @return true if ACA reissue is required
     *          false if reissue is not required
     */
    private boolean needForACACredReissue()
    {
        // Only clients whose credentials isAutoAssignedCredentials reports as auto-assigned can
        // need a reissue. For them, missing dynamic data is checked first, and the stored
        // credential-check result is consulted only when that data is complete.
        UserPref uPref = UserPref.getInstance(sContext);
        boolean fACACredsAvailable = uPref.isAutoAssignedCredentials();
        boolean authCredCheckRejected = false;
        boolean acaCredsEmpty = false;

        boolean needReissue = false;

        if (fACACredsAvailable)
        {
            acaCredsEmpty = isACACredEmpty();
            if (acaCredsEmpty)
            {
                Log.i(TAG, "aca:isACACredEmpty() returned true, need to start reissue request");
            }
            else
            {
                authCredCheckRejected = credentialsCheckRejected();
                if (authCredCheckRejected)
                    Log.i(TAG, "aca:CredentailsCheck rejected the creds, need to start reissue request");
            }

            if (acaCredsEmpty || authCredCheckRejected)
            {
                needReissue = true;
            }
        }

        return needReissue;
    }

    private void processDefaultResponse(int errorCode,
                                        String responseData,
                                        int requestType)
    {
        // A timeout or connection error fills the error text and leaves the code empty. Any other
        // status, for example 500, fills the code with "500" and leaves the error empty.
        String code = "";
        String error = "";
        // -3: timeout, -1: connection error
        if (errorCode == OMHttpClient.HTTPINTERFACE_TIMEDOUT)
        {
            error = "timeout";
        }
        else if (errorCode == OMHttpClient.HTTPINTERFACE_CONNERROR)
        {
            error = "connectionerror";
        }
        else
        {
            code = String.valueOf(errorCode);
        }

        Log.e(TAG, "http error code " + errorCode);
        Log.i(TAG, "Response: ", responseData);

        // The HTTPINTERFACE_ERRORS outcome is recorded and broadcast only for SendEmail and
        // RsUserRetry requests. No attempt timestamp is changed, so a later trigger may try again
        // as soon as its own 24-hour check allows.
        setLastAcaSendEmailResponse(requestType, AcaMigrationResponse.HTTPINTERFACE_ERRORS);

         // send diagnostic log
        sendAcaMigrationDiagEvent(code, error, "", "");
    }

    /**
     * get result from http response.
     *
     * @param responseData http response data
     */
    private void processHttpResponse(String responseData, int requestType)
    {
        try
        {
            // Most results close notifications at the end. The retry-later, service-not-enabled,
            // server-error and NoAction branches clear this flag to leave them open.
            boolean closeNotifications = true;
            String result = getResult(responseData);
            // send diagnostic log
            sendAcaMigrationDiagEvent(String.valueOf(HttpURLConnection.HTTP_OK), "", result,
                                      responseData);

            ApplicationPrefs ap = ApplicationPrefs.getInstance(sContext);

            // handle server success
            Log.i(TAG, "server response result", result);
            if (result.equalsIgnoreCase(SUCCESS))
            {
                this.mAuthorisedRetryCount = 0;
                // Storing 0 as the migration attempt time makes has24HrsElapsed return true on the
                // next check. Several branches below do the same so a later trigger is not held
                // back.
                ap.saveACAMigrationAttemptTS(0);

                handleSuccessResponse(responseData, requestType);
            }
            // handle the case email address is required to be sent to server
            else if (result.equalsIgnoreCase(EMAIL_ADDRESS_REQUIRED))
            {
                this.mAuthorisedRetryCount = 0;
                ap.saveACAMigrationAttemptTS(0);

                // The domain list is saved before the UI state changes, so the screens opened from
                // it and launchAcaUI read the list from this reply.
                ArrayList<String> domainList = getDomainList(responseData);
                /*
                 * Save domain list in preferences, so that it can be used while displaying
                 * AcaEmailVerified activity.
                 */
                AcaPreference.setAcaDomainList(sContext, domainList);
                // handleEmailAddressRequired reads the UI state, so it must run before the next
                // line stores EMAIL_VERIFICATION_START. Otherwise the profile id would never be
                // saved.
                handleEmailAddressRequired(domainList);
                AcaPreference.setAcaUIState(sContext, AcaUIState.EMAIL_VERIFICATION_START.ordinal());
                // INIT is recorded only when the request was SendEmail or RsUserRetry. A migration
                // request that gets EmailRequired records nothing.
                setLastAcaSendEmailResponse(requestType, AcaMigrationResponse.INIT);
                
                Intent intent = getAcaEmailRequiredIntent(AcaPreference.getAcaDomainList(sContext));
                handleAcaDeactivation(intent, AcaStateType.aca_deactivated);
            } // handle invalid email address
            else if (result.equalsIgnoreCase(INVALID_EMAIL_COMPANY_NOT_FOUND))
            {
                this.mAuthorisedRetryCount = 0;
                ap.saveACAMigrationAttemptTS(0);

                setLastAcaSendEmailResponse(requestType, AcaMigrationResponse.INVALID_EMAIL_COMPANY_NOT_FOUND);

                Log.collectLog("ACA_MIGRATION");
            } // handle valid email address but favorite profile not found case
            else if (result.equalsIgnoreCase(VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND))
            {
                Log.i(TAG, "valid email address but favorite profile not found");
                
                setLastAcaSendEmailResponse(requestType, AcaMigrationResponse.VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND);
                Log.collectLog("ACA_MIGRATION");
            }
             // handle server accepted request and sent out email for activation 
            // handle ACA deactivation 
            else if (result.equalsIgnoreCase(EMAIL_SENT))
            {
                this.mAuthorisedRetryCount = 0;
                ap.saveACAMigrationAttemptTS(0);

                // EMAIL_VERIFIED is stored before deactivation, so launchAcaUI later reopens the
                // email-verified screen unless provisioning is in progress.
                AcaPreference.setAcaUIState(sContext, AcaUIState.EMAIL_VERIFIED.ordinal());
                setLastAcaSendEmailResponse(requestType, AcaMigrationResponse.EMAIL_SENT);

                Intent intent = getAcaEmaVerifiedScreenIntent(AcaPreference.getAcaDomainList(sContext));
                handleAcaDeactivation(intent, AcaStateType.aca_deactivated);
            }
            // handle server response of aca deactivation case.
            else if (result.equalsIgnoreCase(DEACTIVATE_USER_SUSPENDED))
            {
                this.mAuthorisedRetryCount = 0;
                ap.saveACAMigrationAttemptTS(0);
                // DEACTIVATED is stored whichever path runs below, so launchAcaUI later opens the
                // deactivated screen.
                AcaPreference.setAcaUIState(sContext, AcaUIState.DEACTIVATED.ordinal());

                // sending force collect logs event, in order to collect diag logs
                EventCenter.getInstance().broadcast (new OMForceCollectLogsEvent ( null, "activation", "ACA_DEACTIVATE_USER_SUSPENDED") );
                // A non-zero activated state selects deactivation with an intent from the
                // callback. Zero means the client is already deactivated, and only the callback is
                // told.
                if (ap.getAppActivatedState() != 0)
                    handleUserSuspendedInActivated();
                else
                    handleUserSuspendedInDeactivated();

            }
            else if (result.equalsIgnoreCase(SERVICE_NOT_ENABLED) || result.equalsIgnoreCase(SERVER_ERROR))
            {
                this.mAuthorisedRetryCount = 0;
                Log.i(TAG, "Received ", result, ", will retry after 24 hours");
                // Setting the timestamp to the current time makes has24HrsElapsed return false for
                // the next 86,400,000 ms, so connectivity events stop starting migration until
                // then.
                ap.saveACAMigrationAttemptTS(System.currentTimeMillis());
                // The reissue timestamp is set only for reissue requests, so a server error on
                // migration does not hold back a later reissue.
                if (requestType == ACARequestType.AcaCredReissueRequest.ordinal())
                    ap.saveACAReissueAttemptTS(System.currentTimeMillis());
                closeNotifications = false;
            }
            else if (result.equalsIgnoreCase(AUTHORIZED_RETRY_LATER))
            {
                // The timestamp is stored before any retry. If the delayed retries run out or the
                // network is down, the normal 24-hour wait is already in force.
                ap.saveACAMigrationAttemptTS(System.currentTimeMillis());
                boolean isNWConnected;
                ConnectionManagerSM cm = ConnectionManagerSM.getInstance(sContext);
                isNWConnected = cm.isWifiConnected() || cm.isMdsConnected();

                // With counts 0, 1 and 2, a retry is posted 180,000 ms later and the counter
                // becomes 1, 2 and 3. A fourth such reply finds 3, resets to 0 and stops. The
                // retry is always a migration request, even when the reply was to another request
                // type.
                if (mAuthorisedRetryCount < MAX_RETRY_COUNT && isNWConnected)
                {
                    sendStartAcaRequestDelayedEvent(ACARequestType.AcaCredRequest, 180 * 1000);
                    Log.i(TAG, "Received ", result, "retrying re-attempt #", ++this.mAuthorisedRetryCount);
                }
                else
                {
                    this.mAuthorisedRetryCount = 0;
                    Log.i(TAG, "Received ", result, "reached maximum number of re-tries, isConnected=", isNWConnected);
                    /*
                     * Do not reset 24 hrs waiting period as we do not have a successful transaction
                     * in MAX_RETRY_COUNT, will retry after 24 hrs.
                     */
                }

                closeNotifications = false;
            }
            else if (result.equalsIgnoreCase(NO_ACTION))
            {
                this.mAuthorisedRetryCount = 0;
                Log.i(TAG, "Received NoAction, nothing to do..");
                closeNotifications = false;
            }
            else if (result.equalsIgnoreCase(RS_AUTHORIZATIONFAILED_RETRY))
            {
                this.mAuthorisedRetryCount = 0;
                handleRoamServerUser(requestType);
            }
            else
            {
                // An empty result from an unreadable reply also lands here. The timestamp is reset
                // to 0, so the next trigger may send the request again.
                this.mAuthorisedRetryCount = 0;
                ap.saveACAMigrationAttemptTS(0);
                Log.i(TAG, "unknown response code", result);
            }

            if (closeNotifications)
            {
                closeNotifications();
            }
        } catch (Exception e)
        {
            // The broad catch keeps the HTTP callback running, so the done event is still posted
            // and the state machine returns to idle.
            Log.e(TAG, e.getMessage());
        }
    }

    private void registerProvisioningEventListener()
    {
        // Unsubscribing the previous listener first keeps a repeated registration from delivering
        // each provisioning event twice.
        if (mProvisionEventListener != null)
            EventCenter.getInstance().unsubscribe(mProvisionEventListener);

        mProvisionEventListener = new ProvisioningEventListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class,
                                            mProvisionEventListener);
    }

    private void restoreNonAcaCredentials(Config cfg)
    {
        Log.i(TAG, "Restoring non-aca creds");
        UserPref uPref = UserPref.getInstance(sContext);
        // Dynamic data is cleared first, then account settings are enabled and accounts are
        // rebuilt. That order is needed because the credentials below take their edit flag from
        // the rebuilt accounts.
        uPref.setDynamicCredData("", "", "", "");

        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);
        appPrefs.enableAccountSettings(true);

        cfg.createAccounts();

        AccountsXml accounts = cfg.getAccounts();
        // restore cached non-aca credentials
        uPref.setCredentials(AcaPreference.getNonAcaPrefix(sContext),
                             AcaPreference.getNonAcaUserName(sContext),
                             AcaPreference.getNonAcaDomain(sContext),
                             accounts.allowEditCache());

        // A missing cached password is stored as empty rather than left as it was, so the migrated
        // password is always replaced.
        String password = AcaPreference.getNonAcaPwd(sContext);
        password = (password == null ? "" : password);
        uPref.setPassword(password);
        // AcaPreference is cleared only after the cached non-ACA values have been read into the
        // user preferences. Clearing it first would lose them.
        AcaPreference.clearPref(sContext);

        EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(AcaStateType.reverted_to_manual_assigned,
                            mAcaDiagPayload, EnumCredentialType.MANUAL_ASSIGNED));
    }

    /**
     * Save dialer id if required.
     *
     * @param dialerId
     */
    private void saveDialerId(String dialerId)
    {
        ApplicationPrefs ap = ApplicationPrefs.getInstance(sContext);
        String currClientId = ap.getClientID();

        // For example, a reply dialerId of "-1", "" or the id already stored changes nothing. A
        // different non-empty id replaces the stored client id.
        if (!StringUtil.isNullOrEmpty(dialerId) && !dialerId.equals("-1") &&
            !dialerId.equals(currClientId))
        {
            ApplicationPrefs.setClientID(sContext, dialerId);
            Log.i(TAG, "DialerId=", dialerId, " saved during aca migration success");
        }
    }

    /**
     *
     * @param httpResponseCode
     *            Http response code
     * @param error
     *            string
     */
    private void sendAcaMigrationDiagEvent(String httpResponseCode, String error, String responseCode, String json)
    {
        // The username is added only when the result equals "Success" exactly. processHttpResponse
        // matches without regard to case, so a reply of "success" is processed but logs no
        // username here.
        String userName = "";
        if (responseCode.equals(SUCCESS))
            userName = getCredFromJsonResponse(json);

        // The response half is written into the payload built for the current request, so request
        // and response parameters go out together in one recording event.
        setAcaResponseParams(mAcaDiagPayload.mResponseParams, httpResponseCode, error, responseCode, userName);
        OMAcaMigrationRecordingEvent acaEvent = new OMAcaMigrationRecordingEvent(mAcaDiagPayload);

        EventCenter.getInstance().broadcast(acaEvent);
    }

    private void sendAcaMigrationResponseEvent(AcaMigrationResponse responseCode)
    {
        // Broadcasts the outcome to listeners and logs its name at debug level.
        OMAcaMigrationResponseEvent acaEvent = new OMAcaMigrationResponseEvent(responseCode);
        EventCenter.getInstance().broadcast(acaEvent);
        Log.d(TAG, "sendAcaSendEmailResponseEvent:", acaEvent.getAcaMigrationResponse().name());
    }

    /**
     * send ACA request start event to state machine.
     *
     * @param requestType
     *                  - which request is sent
     */
    private void sendAcaRequestStartEvent(ACARequestType requestType)
    {
        // Used by internal triggers that send no email. The payload's email address then keeps its
        // empty default.
        AcaRequestStartEvent startEvent = new AcaRequestStartEvent(requestType);
        mStateMachine.postEvent(startEvent);
    }

    private void setAcaRequestParams(AcaMigrationDiagPayload.RequestParams requestParams, String requestLang, String requestTargetplatform, String requestTargetclass, String requestProductname, String requestProductversion, String requestGuid, String requestManufacturer, String requestModel, String requestUsername, boolean requestPasswordpresent, String requestProfileid, String requestCustomerid, String requestEmailAddress, String requestDialerid, String requestSessionIdentifierPrefix, ACARequestType requestType)
    {
        requestParams.setLang(requestLang);
        requestParams.setTargetplatform(requestTargetplatform);
        requestParams.setTargetclass(requestTargetclass);
        requestParams.setProductname(requestProductname);
        requestParams.setProductversion(requestProductversion);
        requestParams.setGuid(requestGuid);
        requestParams.setManufacturer(requestManufacturer);
        requestParams.setModel(requestModel);
        requestParams.setUsername(requestUsername);
        // Only the presence of a password is recorded, as the text "true" or "false". The password
        // itself never enters the diagnostic payload.
        requestParams.setPasswordpresent(String.valueOf(requestPasswordpresent));
        requestParams.setProfileid(requestProfileid);
        requestParams.setCustomerid(requestCustomerid);
        // The timestamp is taken when the request is built, in GMT with milliseconds and zone
        // offset. setAcaResponseParams stamps the reply in the same format.
        requestParams.setTimestamp(TimeUtil.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
        requestParams.setEmailaddress(requestEmailAddress);
        requestParams.setRequestType(requestType);
        requestParams.setDialerid(requestDialerid);
        requestParams.setSessionIdentifierPrefix(requestSessionIdentifierPrefix);
    }

    private void setAcaResponseParams(AcaMigrationDiagPayload.ResponseParams responseParams, String httpResponseCode, String error, String acaMigarationResponseCode, String username)
    {
        responseParams.setHttpResponseCode(httpResponseCode);
        responseParams.setError(error);
        responseParams.setAcaMigarationResponseCode(acaMigarationResponseCode);
        responseParams.setUsername(username);
        responseParams.setTimestamp(TimeUtil.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
    }

    private void setLastAcaSendEmailResponse(int requestType, AcaMigrationResponse acaMigrationResponse)
    {
        // Only SendEmail and RsUserRetry outcomes are remembered and broadcast. For example, an
        // AcaCredRequest that gets InvalidEmail_CompanyNotFound records nothing and sends no
        // response event.
        if (requestType == ACARequestType.SendEmail.ordinal() ||
            requestType == ACARequestType.RsUserRetry.ordinal())
        {
            Log.i(TAG, "lastAcaSendEmailResponse=", acaMigrationResponse);
            this.mLastAcaSendEmailResponse = acaMigrationResponse;
            sendAcaMigrationResponseEvent(this.mLastAcaSendEmailResponse);
        }
    }
    
    private void storeNonAcaCredentials()
    {
        Log.i(TAG, "Storing non-aca credentials..");

        /*
         * Cache the non-aca credentials for restoring if necessary. i.e.
         * revert from ACA Migrated to non-aca based on the removal of
         * ACA configuration
         */
        UserPref userPref = UserPref.getInstance(sContext);
        // The current prefix, user name, domain and password are copied into AcaPreference.
        // handleSuccessResponse calls this only just before overwriting them with migrated
        // credentials.
        String savedPwd = userPref.getPassword();
        String savedPrefix = userPref.getPrefix();
        String savedUserName = UserPref.getInstance(sContext).getUserName();
        String savedDomain = UserPref.getInstance(sContext).getDomain();

        AcaPreference.saveNonAcaCredentials(sContext, savedPrefix, savedUserName, savedDomain, savedPwd);
    }

    public AcaMigrationResponse getLastAcaSendEmailResponse()
    {
        return mLastAcaSendEmailResponse;
    }

    /**
     * method launches ACA UI based on saved states.
     *
     * @return
     *      returns launched UI state
     */
    public AcaUIState launchAcaUI()
    {
        // Returns which UI state was handled. Callers learn of provisioning in progress as
        // ACTIVATION_CODE_ENTERED, even though that state is never stored here.
        AcaUIState retState = AcaUIState.NONE;
        // check if provisioning is in progress
        ProvisionManager pm = ProvisionManager.getInstance(sContext);
        ProvisionStatus ps = pm.getLastProvisionStatus();
        // Both the provisioning and the configuration phases count as in progress. Either one
        // stops the verified and activation-code states from launching screens.
        boolean fProvInProgress = (ps == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS ||
                                   ps == ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS);

        // The stored value is an enum ordinal used directly as an index, so it must be a valid
        // position in AcaUIState.
        AcaUIState uiState = AcaUIState.values()[AcaPreference.getAcaUIState(sContext)];
        ArrayList<String> domainList = AcaPreference.getAcaDomainList(sContext);
        switch (uiState)
        {
            case EMAIL_VERIFICATION_START:
                launchEmailVerificationStartActivity(domainList);
                retState = AcaUIState.EMAIL_VERIFICATION_START;
                break;
            case EMAIL_VERIFIED:
                if (fProvInProgress)
                {
                    Log.i(TAG, "Activation is in progress..");
                    retState = AcaUIState.ACTIVATION_CODE_ENTERED;
                }
                else
                {
                    handleEmailVerifiedResponse(domainList);
                    retState = AcaUIState.EMAIL_VERIFIED;
                }
                break;
            // Nothing is launched for this state; only the state is returned.
            case ENTER_ACTIVATION_CODE:
                if (fProvInProgress)
                {
                    Log.i(TAG, "Activation is in progress..");
                    retState = AcaUIState.ACTIVATION_CODE_ENTERED;
                }
                else
                {
                    retState = AcaUIState.ENTER_ACTIVATION_CODE;
                }
                break;
            case DEACTIVATED:
                launchAcaDeactivatedActivity();
                retState = AcaUIState.DEACTIVATED;
                break;
            case SUCCEEDED:
                launchAcaSucceededActivity();
                retState = AcaUIState.SUCCEEDED;
                break;
            // ACTIVATION_CODE_ENTERED and RS_USER_TRY_AFTER_AUTH_SUCCESS also end here and report
            // NONE.
            case NONE:
            default:
                break;
        }

        Log.i(TAG, "launchAcaUI: returning:", retState);

        return retState;
    }

    /**
     * registers event listener, to receive aca reissue request.
     */
    void registerAcaReissueRequestListener()
    {
        // Same unsubscribe-then-subscribe pattern as the other registrations, so calling it again
        // replaces the listener instead of adding a second one.
        if (mACAReissueEventListener != null)
            EventCenter.getInstance().unsubscribe(mACAReissueEventListener);
        mACAReissueEventListener = new AcaReissueEventListener();
        EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class, mACAReissueEventListener);
    }

    /**
     * register callback
     */
    public void registerCallback(ICoreCallback callback)
    {
        // Until a callback is registered, UI-related paths log an error and intent builders return
        // null. A later call replaces the callback.
        mCallback = callback;
    }

    /**
     * register for ConnectionEvents
     */
    void registerConnectionEventListener()
    {
        if (mConnectivityEventListener != null)
            EventCenter.getInstance().unsubscribe(mConnectivityEventListener);

        mConnectivityEventListener = new ConnectivityEventListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityEventListener);
    }

    void registerEmailAddressProvidedEventListener()
    {
        if (mAcaEmailAddressProvidedListener != null)
            EventCenter.getInstance().unsubscribe(mAcaEmailAddressProvidedListener);
        mAcaEmailAddressProvidedListener = new AcaEmailAddressProvidedListener();
        EventCenter.getInstance().subscribe(OMAcaEmailAddressProvidedEvent.class, mAcaEmailAddressProvidedListener);
    }
    
    /**
     * method resets aca deactivated flag and client base version
     * after reactivation of the client.
     */
    public void resetAcaDeactivationState()
    {
        // Clears the flag and sets the saved base version to 0, undoing what handleAcaDeactivation
        // stored when the base version was non-zero.
        AcaPreference.setAcaDeactivated(sContext, false);
        AcaPreference.saveClientBaseVersion(sContext, 0);

        Log.i(TAG, "Resetting aca deactivate flag..");
    }

    /**
     * send ACA request done event to notify state machine.
     */
    public void sendAcaRequestDoneEvent()
    {
        // Posted after each HTTP callback and on state timeout. It moves the machine from the
        // in-progress state back to idle.
        AcaRequestDoneEvent doneEvent = new AcaRequestDoneEvent();
        mStateMachine.postEvent(doneEvent);
    }

    /**
     * send ACA request start event to state machine.
     *
     * @param emailAddress
     */
    public void sendAcaRequestStartEvent(ACARequestType requestType, String emailAddress)
    {
        // Used by the email listener with the entered address and by the login-success path with
        // null. Only SendEmail payloads read the address.
        AcaRequestStartEvent startEvent = new AcaRequestStartEvent(requestType, emailAddress);
        mStateMachine.postEvent(startEvent);
    }

    /**
     * send ACA request start event to state machine after a delay.
     *
     * @param delayMS
     *          - delay in milisecodns for posting delayed start request
     */
    public void sendStartAcaRequestDelayedEvent(ACARequestType requestType, int delayMS)
    {
        // The delay is in milliseconds. processHttpResponse passes 180,000 for
        // AuthorizedRetryLater retries.
        AcaRequestStartEvent startEvent = new AcaRequestStartEvent(requestType);
        mStateMachine.postEvent(startEvent, delayMS);
    }

    /**
     * Defines two transitions: a start event moves idle to in-progress, and a done event moves
     * in-progress back to idle. Sending happens on entering the in-progress state, using the
     * payload of the start event.
     */
    private class AcaMigrationStateMachine extends StateMachine
    {
        IdleState mIdleState;
        ExitState mExitState;
        AcaRequestInProgressState mAcaRequestInProgressState;

        public AcaMigrationStateMachine(Context context, String name, String ownerName)
        {
            super(context, name, ownerName);
            // The machine is started inside its own constructor, so it is already running when the
            // manager subscribes its listeners.
            super.start();
        }

        @Override
        protected void createStates()
        {
            mIdleState = new IdleState(this);
            mExitState = new ExitState(this);
            mAcaRequestInProgressState = new AcaRequestInProgressState(this);
        }

        @Override
        public AbstractState getFinalState()
        {
            return mExitState;
        }

        @Override
        public AbstractState getInitialState()
        {
            return mIdleState;
        }

        @Override
        public String getOwnerName()
        {
            return null;
        }

        @Override
        protected void initializeTransitionTable()
        {
            // Start events are only mapped out of the idle state, and done events only out of the
            // in-progress state.
            addTransition(AcaRequestStartEvent.class, mIdleState, mAcaRequestInProgressState);
            addTransition(AcaRequestDoneEvent.class, mAcaRequestInProgressState, mIdleState);

            // set AcaRequestInProgressState timeout to 60 seconds
            this.setStateTimeout(mAcaRequestInProgressState, 60);
        }

        @Override
        protected boolean onEvent(StateMachineEvent event)
        {
            // Both known event classes are reported as handled; any other class returns false.
            Class classType = event.getClass();

            if (classType.equals(AcaRequestStartEvent.class))
                return onAcaRequestStart();
            else if (classType.equals(AcaRequestDoneEvent.class))
                return onAcaRequestDone();

            return false;
        }

        private boolean onAcaRequestDone()
        {
            return true;
        }

        private boolean onAcaRequestStart()
        {
            return true;
        }


        class AcaRequestInProgressState extends AbstractState
        {
            public AcaRequestInProgressState(StateMachine sm)
            {
                super("AcaRequestInProgressState", sm);
            }

            /**
             * The request type's ordinal is passed as the request id, and the callback uses it to
             * pick the right processing. The fixed value 1 is passed as the client's request type.
             */
            private void sendACAMigrationRequest(ACARequestType requestType)
            {
                try
                {
                    String requestUrl;
                    Config cfg = Config.getInstance(sContext);
                    requestUrl = cfg.getACAMigrationURL();
                    // Building the body also replaces mAcaDiagPayload, so it must happen before
                    // sending for the diagnostic record to match this request.
                    String postParams = getPostParams(requestType);
                    OMHttpClientHelper httpClient = new OMHttpClientHelper(Constants.USER_AGENT, sContext);
                    httpClient.sendHttpRequest(requestUrl,
                                              1,
                                              requestType.ordinal(),
                                              postParams);
                } catch (UnsupportedEncodingException uee)
                {
                    Log.e(TAG, uee.getMessage());
                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }

            /**
             * sends the user's email address to the ACA server.
             *
             * @param emailId
             */
            private void sendEmailAddress(String emailId)
            {
                try
                {
                    // Unlike the other two senders, this one catches only
                    // UnsupportedEncodingException.
                    String postParams = getEmailIdPostParams(emailId);
                    String requestUrl;
                    Config cfg = Config.getInstance(sContext);
                    requestUrl = cfg.getACAMigrationURL();
                    OMHttpClientHelper httpClient = new OMHttpClientHelper(Constants.USER_AGENT, sContext);
                    httpClient.sendHttpRequest(requestUrl,
                                              1,
                                              ACARequestType.SendEmail.ordinal(),
                                              postParams);
                } catch (UnsupportedEncodingException uee)
                {
                    Log.e(TAG, uee.getMessage());
                }
            }
            
            /**
             * sends reissue request for dynamic credentials to the ACA server.
             *
             */
            private void sendReissueRequest()
            {
                try
                {
                    ACARequestType requestType = ACARequestType.AcaCredReissueRequest;
                    String postParams = getPostParams(requestType);
                    // Reissue goes to a separate reissue URL from Config, while migration,
                    // RsUserRetry and email requests share the migration URL.
                    String requestUrl = Config.getInstance(sContext).getAcaReissueURL();
                    OMHttpClientHelper httpClient = new OMHttpClientHelper(Constants.USER_AGENT, sContext);
                    httpClient.sendHttpRequest(requestUrl,
                                              1,
                                              requestType.ordinal(),
                                              postParams);
                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onEnter()
            {
                super.onEnter();
                Log.i(TAG, "AcaRequestInProgressState.onEnter()");

                // The payload comes from the start event that caused the transition. If it is
                // missing or of another type, nothing is sent, and only a done event or the
                // timeout leaves the state.
                OMPayload payload = this.getPayload();
                if (payload != null)
                {
                    if (payload instanceof AcaRequestEventPayload)
                    {
                        AcaRequestEventPayload acaPayload = (AcaRequestEventPayload) payload;
                        // increment counter for log purpose
                        Log.incrementCounter();

                        switch (acaPayload.getRequestType())
                        {
                            case AcaCredRequest:
                            // RsUserRetry uses the same body and URL as a migration request. Only
                            // its request id differs, which changes how the reply is recorded.
                            case RsUserRetry: 
                            {
                                ACARequestType requestType = acaPayload.getRequestType();
                                Log.i(TAG, "aca: Sending ACARequestType = ", requestType);
                                sendACAMigrationRequest(requestType);
                            }
                            break;
                            case SendEmail:
                            {
                                String emailId = acaPayload.getEmailAddress();
                                Log.i(2, TAG, "aca: Sending email request with EmailId: ", emailId);
                                sendEmailAddress(emailId);
                            }
                            break;
                            case AcaCredReissueRequest:
                            {
                                Log.i(TAG, "aca: Sending aca cred reissue request..");
                                sendReissueRequest();
                            }
                            break;
                            default:
                                Log.i(TAG, "Unkown request type");
                                break;
                        }
                    }
                }
            }

            @Override
            public void onExit()
            {
                super.onExit();
            }

            @Override
            public void onTimeout()
            {
                // The timeout posts a done event so that a request whose callback never arrives
                // does not keep the machine in progress for good.
                super.onTimeout();
                sendAcaRequestDoneEvent();
            }
        }

        class ExitState extends AbstractState
        {
            public ExitState(StateMachine sm)
            {
                super("ExitState", sm);
            }
        }

        class IdleState extends AbstractState
        {
            public IdleState(StateMachine sm)
            {
                super("IdleState", sm);
            }

            @Override
            public void onEnter()
            {
                super.onEnter();
                Log.i(TAG, "IdleState.onEnter()");
            }
        }
    }

    /**
     * Outcomes delivered in OMAcaMigrationResponseEvent broadcasts and returned by
     * getLastAcaSendEmailResponse.
     */
    public enum AcaMigrationResponse
    {
        INIT,
        HTTPINTERFACE_ERRORS,
        INVALID_EMAIL_COMPANY_NOT_FOUND,
        VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND,
        EMAIL_SENT,
        RS_USER_RETRY_FAILED
    }

    /**
     * Ordinals of these constants are stored in AcaPreference and read back with values()[n], so
     * reordering or inserting constants changes the meaning of saved states.
     */
    public enum AcaUIState
    {
        NONE,
        EMAIL_VERIFICATION_START,
        EMAIL_VERIFIED,
        ENTER_ACTIVATION_CODE,
        ACTIVATION_CODE_ENTERED,
        SUCCEEDED,
        DEACTIVATED,
        RS_USER_TRY_AFTER_AUTH_SUCCESS
    };

    /**
     * Event which will trigger state machine transition into AcaRequestInProgressState.
     */
    class AcaRequestStartEvent extends StateMachineEvent
    {
        /**
         * Every start event carries a payload. Without one, the in-progress state would send
         * nothing.
         */
        public AcaRequestStartEvent(ACARequestType requestType)
        {
            super("AcaRequestStartEvent");
            mPayload = new AcaRequestEventPayload(requestType);
        }

        public AcaRequestStartEvent(ACARequestType requestType, String emailId)
        {
            super("AcaRequestStartEvent");
            mPayload = new AcaRequestEventPayload(requestType, emailId);
        }
    }

    /**
     * Event which will trigger state machine transition into IdleState.
     */
    class AcaRequestDoneEvent  extends StateMachineEvent
    {
        public AcaRequestDoneEvent()
        {
            super("AcaRequestDoneEvent");
        }
    }

    /**
     * Payload which will hold request specific data to send the corresponding HTTP request. 
     */
    class AcaRequestEventPayload extends OMPayload
    {
        /**
         * The email address defaults to an empty string, so payloads built without one never hold
         * null.
         */
        private ACARequestType mRequestType;
        private String mEmailAddress = "";

        public AcaRequestEventPayload(ACARequestType requestType)
        {
            mRequestType = requestType;
        }

        public AcaRequestEventPayload(ACARequestType requestType, String emailAddress)
        {
            mRequestType = requestType;
            mEmailAddress = emailAddress;
        }

        public String getEmailAddress()
        {
            return mEmailAddress;
        }

        public ACARequestType getRequestType()
        {
            return mRequestType;
        }
    }

    /**
     * Handle ConnectivityEvents to start ACA migration/reissue flow.
     */
    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event != null)
            {
                // Both flags are read from preferences on each event, so changes made by earlier
                // replies take effect on the next connection event.
                ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);
                boolean isAppActivated = (appPrefs.getAppActivatedState() == 2);
                boolean fAcaRollUserMigration = (AcaPreference.getAcaUIState(sContext) ==
                                                 AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());

                switch (event.getStatus())
                {
                    case CONNECTED:
                        // CONNECTED starts work only when the activated state equals 2 and no
                        // roam-server retry is pending. Reissue is allowed on this path.
                        if (isAppActivated && !fAcaRollUserMigration)
                        {
                            /*
                             * Start ACA migration or dynamic credentials re-issue if required.
                             */
                            checkAndConfigureACACreds(true);
                        }
                        break;
                    case LOGIN_SUCCESS:
                        // The cast to WiFiNetwork depends on the network type check just before
                        // it. Only GIS access triggers the migration request.
                        if (fAcaRollUserMigration &&
                            event.getNetworkType().equals(EnumOMNetworkType.WIFI))
                        {
                             /*
                              * After logging into a GIS network post the migration request.
                              */
                            Log.d(TAG, "logged in successfully");
                            WiFiNetwork wn = (WiFiNetwork) event.getNetwork();
                            EnumAuthenticationMethod accessType = wn.getAccessType();

                            if (accessType.equals(EnumAuthenticationMethod.GIS))
                            {
                                sendAcaRequestStartEvent(ACARequestType.AcaCredRequest, null);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class AcaEmailAddressProvidedListener extends OMEventReceiver<OMAcaEmailAddressProvidedEvent>
    {
        @Override
        public void onEvent(OMAcaEmailAddressProvidedEvent event)
        {
            // Each provided address posts a SendEmail start event. That event is acted on only
            // when the machine moves into the in-progress state.
            String emailId = event.getEmailAddress();      
            AcaMigrationManager.this.sendAcaRequestStartEvent(ACARequestType.SendEmail, emailId);
        }
    }

    private class AcaReissueEventListener extends OMEventReceiver<OMRequestAcaReissueEvent>
    {
        @Override
        public void onEvent(OMRequestAcaReissueEvent event)
        {
            Log.i(TAG, "received aca cred reissue required");

            /*
             * Send the reissue request only when the client is online.
             */
            ConnectionManagerSM cm = ConnectionManagerSM.getInstance(sContext);
            // Unlike the connectivity path, this trigger does not check the 24-hour reissue
            // timestamp. Being online is the only condition.
            if (cm.isOnline())
            {
                Log.i(TAG, "Client is online sending re-issue request");
                AcaMigrationManager.this.sendAcaRequestStartEvent(ACARequestType.AcaCredReissueRequest);
            }
            else
            {
                Log.i(TAG, "Client is offline not sending re-issue request");
            }
        }
    }

    /**
     * Handle aca migration once native activation completed with success.
     */
    private class ProvisioningEventListener extends OMEventReceiver<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);

            // Unlike the connectivity listener, this reads the activated state but does not check
            // for a pending roam-server retry.
            boolean isAppActivated = (appPrefs.getAppActivatedState() == 2);

            // Startup provisioning events are ignored. The UI state is reset to NONE for any later
            // successful provision, even when the client is not activated.
            if (!event.isStartUp() &&
                AcaMigrationManager.this.isProvisionSuccessful(event.getOperationState(),
                                                               event.getResult()))
            {
                // reset aca UI state
                AcaPreference.setAcaUIState(sContext, AcaUIState.NONE.ordinal());
                Log.i(TAG, "Received provision completed with success..");

                if (isAppActivated)
                {
                    /*
                     * Start ACA migration if required; reissue is not considered here.
                     */
                    AcaMigrationManager.this.checkAndConfigureACACreds(false);
                }
            }
        }
    }

    /**
     * Sends ACA HTTP requests and processes their responses.
     */
    private class OMHttpClientHelper implements HttpCallBack
    {
        /**
         * A new helper is made for each request and registers itself as the HTTP callback, so each
         * reply reaches the helper that sent the request.
         */
        OMHttpClient mHttpClient = null;

        private final String X_OM_ACA_KEY     = "X-OM-ACA-Key";
        private final String X_OM_ACA_KEY_VAL;

        public OMHttpClientHelper(String userAgent, Context context)
        {
            // Each request carries a key header taken from resources, with a JSON content type.
            // Logging of post and response data is turned off, because request bodies can hold the
            // password.
            X_OM_ACA_KEY_VAL = context.getResources().getString(R.string.aca_key_value);
            mHttpClient = new OMHttpClient(this, userAgent);
            mHttpClient.setHeader(X_OM_ACA_KEY, X_OM_ACA_KEY_VAL);
            mHttpClient.setContentType("application/json");
            mHttpClient.setLogResponseData(false);
            mHttpClient.setLogPostData(false);
        }

        @Override
        public void httpInterfaceCallback(UserRequest userRequest)
        {
            // The request id set when sending is the request type's ordinal, so requestType here
            // matches ACARequestType ordinals.
            int httpResponseCode = mHttpClient.getStatusCode();
            int requestType = userRequest.getRequestId();

            if (httpResponseCode != HttpURLConnection.HTTP_OK)
            {
                // Non-200 reissue replies call setAcaReissueRetryCount while the stored count is
                // below 3. Once it reaches 3, the unique BSSID list is cleared instead.
                if (requestType == ACARequestType.AcaCredReissueRequest.ordinal())
                {
                    ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);
                    int reissueCount = appPrefs.getAcaReissueRetryCount();
                    if (reissueCount < 3)
                    {
                        appPrefs.setAcaReissueRetryCount();
                    }
                    else
                    {
                        appPrefs.clearUniqueBssidList();
                    }
                }
                processDefaultResponse(httpResponseCode, mHttpClient.getResponseData(), requestType);
            }
            else
            {
                Log.i(TAG, "processing ACA migration response stream");
                processHttpResponse(mHttpClient.getResponseData(), requestType);
            }

            // Posted after both the error and the success path, so each callback returns the
            // machine to idle.
            sendAcaRequestDoneEvent();
        }

        public void sendHttpRequest(String requestUrl, int requestType, int reqId, String postData)
        {
                Log.i(TAG, "aca: sending request to requestUrl=", requestUrl);
                // Note the argument order: the request id comes from the third parameter but is
                // passed last, after the post data.
                mHttpClient.sendHttpRequest(requestUrl, requestType, postData, reqId);
        }
    }
}
