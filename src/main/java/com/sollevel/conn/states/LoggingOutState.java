package com.sollevel.conn.states;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.devicescape.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.payload.LogoutPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.LogoutStore;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Connection manager state that is entered upon initiating logout.
 */
public class LoggingOutState extends AuthenticationState
{
    /**
     * Creates a new instance of this state
     *
     * @param connectivityManager - a reference to the connectivity manager
     *                               state machine
     */
    public LoggingOutState(ConnectionManagerSM connectivityManager)
    {
        super("LoggingOutState", connectivityManager);
    }

    /**
     * Log out a user from a network given a valid logout URL
     * @param authMethod the authentication method used for the network
     * @param activeNetwork the network to log out from
     */
    private void doLogout(EnumAuthenticationMethod authMethod, WiFiNetwork activeNetwork)
    {
        // The authenticator is fetched for every method, even those that reach the default branch
        // and never use it.
        IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(authMethod, mAppContext);
        // Only these methods start a logoff. Any other method is only logged, and no
        // LogoutCompleteEvent is posted from here.
        switch (authMethod) {
            case GIS:
            case GC :
            case FLT2:
            case CG:
                LogoutStore logoutStore = new LogoutStore();
                // The stored logoff URLs are loaded again on every logout and looked up by the
                // network's SSID.
                logoutStore.load(mAppContext);
                String logOutUrl = logoutStore.getLogOffUrl(activeNetwork.mSsid);
                // The TLS protocols for this SSID are applied before logoff so that the logoff
                // request uses them.
                authenticator.setTLSProtocols(CMPolicyManager.getInstance().getTLSProtocols(activeNetwork.mSsid));
                authenticator.logoff(logOutUrl);
                Log.i(TAG, String.format("initiated logout for method: %s", authMethod));
                break;

            case DS:
            	// DS logs off without a stored URL.
            	authenticator.logoff(null);
                Log.i(TAG, "initiated logout for method: DS");
                break;

            default:
                Log.e(TAG, String.format("invalid logout call for method: %s", authMethod));
                break;
         }
    }

    /**
     * process the given logoff payload
     * @param payload the logoff payload
     */
    private void processLogout(LogoutPayload payload)
    {
        EnumAuthenticationMethod authMethod = payload.getAuthenticationMethod();
        WiFiNetwork activeNetwork = (WiFiNetwork) payload.getNetwork();
        doLogout(authMethod, activeNetwork);
    }

    /**
     * POSTs a LogoutCompleteEvent to the connectivity manager
     */
    private void sendLogoutCompleteEvent()
    {
        LogoutPayload payload = (LogoutPayload) super.getPayload();
        // The event names the network that NetworkService reports as active now, which is not
        // taken from the payload.
        WiFiNetwork activeNetwork = (WiFiNetwork) NetworkService.getInstance(mAppContext).getActiveNetwork();
        // This depends on the payload that onEnter already checked for null.
        EnumConnectionMode eMode = payload.getConnectionMode();
        StateMachineEvent logoutComplete = new LogoutCompleteEvent(eMode, activeNetwork);
        logoutComplete.setAccumulator(mAccumulator);
        super.postEvent(logoutComplete);
    }

    /**
     * Captcha notifications do not take part in logout.
     */
    protected void onCaptchaNotification(CaptchaNotification notification)
    {
        // intentionally left blank
    }

    protected void onDSAuthNotification(DSAuthNotification result)
    {
        if (result == null) {
            Log.e(TAG, "received null Devicescape auth result during logff");
        }
        else {
            int responseCode = result.getResponseCode();
            String msg;
            // Code 20 is logged as success. Any other code is only logged, and logout is still
            // reported complete.
            if (responseCode == 20) {
                msg = "Devicescape logof success";
            }
            else {
            	msg = String.format("Sending logout succes for unhandled Devicescape response code= %d", responseCode);
            }

            Log.i(TAG, msg);
        }
        // Logout completion is posted whether the result was null, successful or unhandled.
        sendLogoutCompleteEvent();
    }

    /**
     * when the device enters this state, the state kicks off the logout for the
     * payload's authentication method.
     */
    public void onEnter()
    {
        super.onEnter();
        LogoutPayload payload = (LogoutPayload) super.getPayload();
        // With a null payload, there is no LOGGING_OUT broadcast and no logoff.
        if (payload == null) {
            Log.e(TAG, "received null LoginResultPayload");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        // LOGGING_OUT is broadcast before the logoff request starts.
        broadcastConnectionEvent(EnumConnectionStatus.LOGGING_OUT, network);
        processLogout(payload);
    }

    /**
     * FHIS2, FHIS, FLT1 and PRP notifications are ignored here, so they never post logout
     * completion.
     */
    protected void onFHIS2AuthNotification(FHIS2AuthNotification result) {

    }

    protected void onFHISAuthNotification(FHISAuthNotification result) {

    }

    protected void onFLT1AuthNotification(FLT1AuthNotification result) {

    }

    protected void onFLT2AuthNotification(FLT2AuthNotification result) {
        if (result == null) {
            Log.e(TAG, "received null gis auth result during logoff");
        }
        else {
            int responseCode = result.getResponseCode();
            String msg;
            // FLT2 follows the GIS rule: 150 is logged as success, and completion is posted in
            // every case.
            if (responseCode == 150) {
                msg = "FLT2 logoff success";
            }
            else {
                msg = String.format("Sending logout success for unhandled GIS response code= %d", responseCode);
            }

            Log.i(TAG, msg);
        }
        sendLogoutCompleteEvent();
    }

    /**
     * when a gismo auth notification is received, the state looks at the response code
     * and tries to derive to know whether the notification is a response to a logout.
     * @param gisResult the GIS auth notification
     */
    protected void onGisAuthNotification(GisAuthNotification gisResult)
    {
        if (gisResult == null) {
            Log.e(TAG, "received null gis auth result during logoff");
        }
        else {
            int responseCode = gisResult.getResponseCode();
            String msg;
            // Only 150 counts as success, but completion is posted for every code.
            if (responseCode == 150) {
                msg = "GIS logoff success";
            }
            else {
            	msg = String.format("Sending logout succes for unhandled GIS response code= %d", responseCode);
            }

            Log.i(TAG, msg);
        }
        sendLogoutCompleteEvent();
    }

    @Override
    protected void onPRP1AuthNotification(PRPAuthNotification result) {

    }
}
