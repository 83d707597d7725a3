/*
 * Checks whether the user and device may use the app each time a client-initiated wifi connection
 * comes online. It builds an authorization URL from the profile id and formatted username, sends
 * it through an OMHttpClient, and the HTTP callback parses the XML reply into an AuthorizationXml.
 * A rejection records Rejected and may notify the core callback and disconnect. A success may
 * carry a "switch" action that starts provisioning another profile, whose progress returns through
 * onProvisionCallback. reset unregisters provision notifications and clears the provisioning state
 * after errors, after completion and on wifi disconnect; a single lazily created instance shares
 * all of this state.
 */
package com.sollevel.update;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.AuthorizationXml;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class AuthorizationManager extends OMObject
{
    private static final String TAG = "OM.AuthorizationManager";
    private Context mContext;
    /**
     * The shared instance is created once and keeps the context from the first getInstance call;
     * later contexts are ignored.
     */
    private static AuthorizationManager mSingleton = null;
    /**
     * Static, so it survives across calls. The two-argument getInstance replaces it on every call,
     * including with null.
     */
    private static ICoreCallback sIAuthorizationManagerCallback = null;
    // Profile provisioning related variables.
    private ProvisionManager.ProvisionResult mProvisionResult =
                    ProvisionManager.ProvisionResult.NONE;
    /**
     * Both provisioning fields hold the latest OMProvisionEvent values and return to NONE in
     * reset.
     */
    private ProvisionManager.ProvisionOperationState mProvisionOperationState =		
                    ProvisionManager.ProvisionOperationState.NONE;
    /**
     * Starts as Pending and is changed only by setAuthResult. reset does not touch it, so the last
     * outcome stays readable after a disconnect.
     */
    private AuthorizationResult mResult = AuthorizationResult.Pending;
    
    /**
     * Subscribed once in the constructor. It drops null events and forwards the rest to
     * onConnectionEvent.
     */
    private class ConnectivityEventListener extends OMEventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            if (event != null)
            {
                onConnectionEvent(event);
            }
        }
    }
    public enum AuthorizationResult
    {
        Pending,
        Rejected,         // User/device are not authorized to use the application
        Authorized,
        /**
         * Replaces Authorized when the server's action is "switch", before the profile switch
         * starts.
         */
        AuthorizedSwitchProfile,
    }
    /**
     * Because getInstance constructs only when no instance exists, the connectivity listener is
     * subscribed a single time.
     */
    private AuthorizationManager(Context context)
    {
        Log.i(TAG, String.format("Authorizationmanager instance %d", this.hashCode()));
        mContext = context;
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityEventListener());
    }
    
    /**
     * Creates a {@code HttpClient} to perform network activities while
     * using callbacks for the {@code HttpCallBack} interface.
     */
    private class OMHttpClientHelper implements HttpCallBack
    {
        /**
         * doAuthorization creates a new helper and client for each request, and the client reports
         * back to this helper through httpInterfaceCallback.
         */
        OMHttpClient mHttpClient = null;
        
        /**
         * Constructor that takes a user-agent parameter.
         * @param userAgent
         */
        public OMHttpClientHelper(String userAgent)
        {
            mHttpClient = new OMHttpClient(this, userAgent);
        }
        
        /**
         * Returns an {@code HttpClient} object.
         * @return {@code HttpClient} object.
         */
        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }
        
        /**
         * Sends a http request.
         * @param url - Url to request
         * @param type - request type
         * @param xmlToPost - HTTPPost XML content
         */
        public void sendHttpRequest(String url, int type, String xmlToPost)
        {
            mHttpClient.sendHttpRequest(url, type, xmlToPost);
        }
        
        @Override
        public void httpInterfaceCallback(UserRequest userRequest)
        {
            // Locks this helper only, not the manager, so it orders callbacks for this one
            // request.
            synchronized(this)
            {
                int status = mHttpClient.getStatusCode();
                // 200 parses the reply, 403 returns with all state untouched, and 401, 404 and any
                // other code reset the provisioning state without changing mResult.
                switch (status)
                {
                default:
                    Log.e(TAG, "http error code " + status);
                    reset();
                    break;
                    
                case HttpURLConnection.HTTP_OK:
                    Log.i(TAG, "processing authorization resposne stream");
                    String response = mHttpClient.getResponseData();
                    processHttpResponse(response);
                    break;
                    
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.i(TAG, "not authorized");
                    reset();
                    break;
                    
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // no further action and no reset
                    return;
                    
                case HttpURLConnection.HTTP_NOT_FOUND:
                    Log.i(TAG, "not found");
                    reset();
                    break;
                }
            }
        }
    }
    
    /**
     * Checks whether user/device have the required information to perform authorization.
     * @return true if user/device can perform authorization, otherwise return false
     */
    private boolean arePrerequisitesMet()
    {
        // Activation is checked before credentials, so when both are missing only the activation
        // error is logged.
        boolean result = true;
        
        // check if application has been activated
        if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 0)
        {
            Log.e(TAG, "application not activated");
            result = false;
        }
        else if (!AccountUtil.areCredentialsSet(mContext))
        {
            Log.e(TAG, "account information missing");
            result = false;
        }
        
        return result;
    }
    
    private void close(InputStream is)
    {
        // A close failure is only logged, so a parse result already read is still used.
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }
    
    private void disconnect()
    {
        ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(mContext);
        WiFiNetwork wifiNetwork = NetworkService.getInstance(mContext).getActiveNetwork();
        // Disconnects only when there is an active network, and passes Rejected as the reason.
        if (wifiNetwork != null)
        {
            Log.i(TAG, "disconnecting from network " + wifiNetwork.mSsid);
            connMgr.disconnect(ConnectionManagerSM.Action.NONE, true, AuthorizationResult.Rejected);
        }
        else
        {
            Log.e(TAG, "network is null, will not call disconnect");
        }
    }
    
    private String getFullUsername()
    {
        return AccountUtil.getFormattedNai(mContext);
    }
    
    /**
     * Returns the instance of the {@code AuthorizationManager}.
     * <p>
     * If the {@code AuthorizationManager} is not yet initialized, then
     * the method instantiates the {@code AuthorizationManager}.
     * 
     * @param context
     * @return
     */
    public static AuthorizationManager getInstance(Context context)
    {
        if (mSingleton == null)
        {
            mSingleton = new AuthorizationManager(context);
        }
        
        return mSingleton;
    }
    
    public static AuthorizationManager getInstance(Context context, ICoreCallback authCallback)
    {
        if (mSingleton == null)
        {
            mSingleton = new AuthorizationManager(context);
        }
        // The callback is set even when the instance already exists, so the latest caller's
        // callback wins.
        sIAuthorizationManagerCallback = authCallback;
        
        return mSingleton;
    }
    
    private void onAuthorizationRejected(AuthorizationXml authXml)
    {
        // the User/device is not authorized to use the application.
        Log.i(TAG, "authorization rejected with action ", authXml.getAction());
        setAuthResult(AuthorizationResult.Rejected);
        // mResult is already Rejected at this point. The callback and disconnect happen only when
        // ConnectionManagerSM's network check returns true.
        if(ConnectionManagerSM.getInstance(mContext).isConnectedToiPassNetwork())
        {
        	if(sIAuthorizationManagerCallback != null)
        	{
        		sIAuthorizationManagerCallback.handleDeactivated();
        	}
        	disconnect();
        }
    }
    
    private void onAuthorizationSuccess(AuthorizationXml authXml)
    {
        // the User/device is authorized to use the application.
        // check for any additional actions
        Log.i(TAG, "authorization success, checking for profile switch");
        // Set before the action is read, so a reply without an action ends as Authorized.
        setAuthResult(AuthorizationResult.Authorized);
        
        String action = authXml.getAction();
        // An empty action does not call reset, while any action other than "switch" (case ignored,
        // so "Switch" also matches) does.
        if (StringUtil.isNullOrEmpty(action))
        {
            Log.i(TAG, "profile switch not required");
        }
        else if (action.equalsIgnoreCase("switch"))
        {
            setAuthResult(AuthorizationResult.AuthorizedSwitchProfile);
            onSwitchProfile(authXml.getProfileId(), authXml.getPin());
        }
        else
        {
            Log.i(TAG, "profile switch not required - authorization complete");
            reset();
        }
    }
    
    private void onSwitchProfile(String profileId, String pin)
    {
        // The pin itself is never logged, only whether it is empty.
        Log.i(TAG, String.format("profile switch: new ProfileId=%s, Pin=%s",
                                 profileId,
                                 (StringUtil.isNullOrEmpty(pin)) ? "empty" : "not empty"));
        
        // register for provision callbacks
        registerProvisionReceiver();
        
        // post provisioning request
        switchProfile(profileId, pin);
    }
    
    private void processHttpResponse(String data)
    {
        AuthorizationXml authXml = new AuthorizationXml();
        InputStream in = null;
        try 
        {
            in = new ByteArrayInputStream(data.getBytes());
            // A null response makes getBytes throw, which is caught like any parse error; the
            // method then returns with mResult unchanged. getBytes uses the platform default
            // charset.
            authXml.readXML(in);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error parsing authorizationResponse");
            return;
        }
        finally
        {
            // Runs on both the success path and the early return.
            close(in);
        }
        Log.i(TAG, authXml.toString());
        processUserAuthorizationXml(authXml);
    }
    
    /**
     * Handles the parsed authorization response.
     * @param authInfo
     */
    private void processUserAuthorizationXml(AuthorizationXml authInfo)
    {
        if (authInfo.isAuthorized())
        {
            onAuthorizationSuccess(authInfo);
        }
        else
        {
            onAuthorizationRejected(authInfo);
        }
    }
    
    private void registerProvisionReceiver()
    {
        // Registered before switchProfile so events from the provisioning it starts are received.
        mReceiver.register(this);
        Log.i(TAG, "registered ProvisionManager notifications");
    }
    
    private void reset()
    {
        // Leaves mResult untouched; only the provisioning receiver and state are cleared.
        unregisterProvisionReceiver();
        mProvisionResult = ProvisionManager.ProvisionResult.NONE;
        mProvisionOperationState = ProvisionManager.ProvisionOperationState.NONE;
    }
    
    private void setAuthResult(AuthorizationResult result)
    {
        mResult = result;
    }
    
    private void unregisterProvisionReceiver()
    {
        mReceiver.unregister();
        Log.i(TAG, "unregistered ProvisionManager notifications");
    }
    
    /**
     * Performs authorization on user/device.
     */
    protected void doAuthorization()
    {
        // If the prerequisites fail, nothing is sent and the next ONLINE event tries again.
        if(!arePrerequisitesMet())
        {
            Log.e(TAG, "prerequisites not met. Will check user authorization" +
                                     " on next connection.");
        }
        else
        {
            // send a GET request with 'authorization' url
            String result = null;
            String username = getFullUsername();
            String profileId = Config.getInstance(mContext).getProfileID();
            // A missing profile id stops the request before any URL is built.
            if (profileId == null)
            {
                Log.e(TAG, "profile id is null");
                return;
            }
            
            try
            {
                result = getAuthorizationUrl(profileId, username);
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(TAG, "error formatting URL parameters");
                e.printStackTrace();
                return;
            }
            
            // disable logging of the request URL and response data
            OMHttpClientHelper httpClientHelper = new OMHttpClientHelper(Constants.USER_AGENT);
            // The URL carries the encoded username, and logging of both the URL and the response
            // is turned off for this client.
            httpClientHelper.getHttpClient().setLogResponseData(false);
            httpClientHelper.getHttpClient().setLogUrl(false);
            // Sent with request type 0 and no body; the result arrives later in
            // httpInterfaceCallback.
            httpClientHelper.sendHttpRequest(result, 0, null);
        }
    }
    
    /**
     * Returns the current authorization result.
     * 
     * @return Authorization Result
     */
    public AuthorizationResult getAuthorizationResult()
    {
        return mResult;
    }
    
    /**
     * Helper method that formats the static authorization URL string.
     * <p>
     * The method formats the URL using the following:
     * <ul>
     *   <li>Using the passed in username and profile id values</li>
     *   <li>Adding target platform and target class name as query string parameters</li>
     * </ul>
     * 
     * @param profileId
     * @param username
     * @return URL in String format
     * @throws UnsupportedEncodingException
     */
    protected String getAuthorizationUrl(String profileId, String username)
            throws UnsupportedEncodingException
            {
        // Profile id and username are URL-encoded, but the target class string is inserted as is.
        // Example: profileId "12 3" and username "a@b" give
        // "?profileid=12+3&username=a%40b&targetplatform=Android&targetclass=" followed by the
        // target_class resource, appended to the configured authorization URL.
        String queryStringFormat = "?profileid=%s&username=%s&targetplatform=Android&targetclass=%s";
        String queryString = String.format(queryStringFormat,
                                           URLEncoder.encode(profileId, "UTF-8"),
                                           URLEncoder.encode(username, "UTF-8"),
                                           mContext.getString(R.string.target_class));
        
        return Config.getInstance(mContext).getAuthorizationUrl() + queryString;
            }
    
    /**
     * Handles connectivity events.
     * <p>
     * If an {@code ONLINE} wifi event is received for a client initiated
     * connection, the method performs authorization. A {@code DISCONNECTED}
     * wifi event resets the provisioning state.
     * 
     * @param event OMConnectivityEvent
     */
    public void onConnectionEvent(OMConnectivityEvent event)
    {
        // The network type is compared case-sensitively with "wifi". Any other connection state is
        // ignored.
        switch (event.getConnectionState())
        {
        case ONLINE:
        	if(event.getNetworkType().equals("wifi"))
            {
            	// only client initiated connections are checked for user authorization
            	if(ConnectionManagerSM.getInstance(mContext).isClientInitiatedConnection())
            	{
            		// Each qualifying ONLINE event sends a new request, even if an earlier one
            		// already returned a result.
            		doAuthorization();
            	}
            	else
            	{
            		Log.d(TAG, "Inherited connection - skipped user authorization check");
            	}
            }
            break;
        case DISCONNECTED:
            if (event.getNetworkType().equals("wifi"))
            {
                reset();
            }
            break;
        default:
        	break;
        }
    }
    
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        // Both fields are stored before the switch, so they also hold in-progress states such as
        // DOWNLOADED_RESOURCES.
        mProvisionOperationState = event.getOperationState();
        mProvisionResult = event.getResult();
        switch (mProvisionOperationState)
        {
            case PROVISION_COMPLETED:
                switch (mProvisionResult) 
                {
                  case SUCCESS:
                      Log.i(TAG, "profile replaced successfully");
                      break;
                      
                  case SERVER_ERROR:
                      Log.i(TAG, "server error");
                      break;
                      
                  case NO_INTERNET_CONNECTION:
                      Log.i(TAG, "no internet connection");
                      break;
                      
                  case INVALID_PROFILEID:
                  case INVALID_PROFILE_MODE:
                  case INVALID_PIN:
                      Log.e(TAG, "error - invalid profileid/pin");
                      break;
                      
                  default:
                      Log.e(TAG, "unknown error - ", mProvisionResult);
                      break;
                }
                // Every completed provisioning ends in reset, whether the result was success or
                // error, so the receiver stays registered only while provisioning is still in
                // progress.
                reset();
                break;
                
            case DOWNLOADED_RESOURCES:
                Log.i(TAG, "downloading profile");
                break;
                
          default:
            break;
        }
        // The event is passed on to OMObject after this class has handled it.
        super.onProvisionCallback(event);
    }
    
    /**
     * Handles profile switch.
     * <p>
     * Initiates profile download and initial provisioning 
     * if the current profile Id and configured profile Id
     * are different.
     * 
     * @param newProfileId
     * @param pin
     */
    protected void switchProfile(String newProfileId, String pin)
    {
        Config config = Config.getInstance(mContext);
        
        // check for profileid
        String currentProfileId = config.getProfileID();
        // The comparison ignores case, so "ABC" and "abc" count as the same profile and no
        // provisioning starts.
        if (currentProfileId.compareToIgnoreCase(newProfileId) == 0)
        {
            Log.i(TAG, "not switching profile - current profile and configured profile are same");
            reset();
            return;
        }
        
        try 
        {
            // Start Fetching the profile file
            ProvisionManager provMgr = ProvisionManager.getInstance(mContext);
            ProvisionManager.ProvisionStatus status = provMgr.doProvision(newProfileId, pin, null,
                                                         config.isTestProfile(), null,
                                                         false, ActivationMode.NONE);
            // In progress keeps the receiver registered for callbacks. Busy and not possible reset
            // at once, while any other status is only logged and leaves the receiver registered.
            if (status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
            {
                // all's well
                Log.i(TAG, "provisioning in progress");
            }
            else if (status == ProvisionManager.ProvisionStatus.STATUS_BUSY)
            {
                Log.i(TAG, "a provisioning is already in progress");
                reset();
            }
            else if (status == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE)
            {
                Log.e(TAG, "provisioning failed - " + status);
                reset();
            }
            else
            {
                Log.i(TAG, "provisioning status - " + status);
            }
        }
        catch(Exception e)
        {
            // No reset happens here, so the receiver and provisioning state stay as they were
            // until a disconnect or a later callback clears them.
            Log.e(TAG, "error downloading profile, will try on next connection");
            e.printStackTrace();
        }
    }
}
