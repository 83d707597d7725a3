package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AccountUtil;

/**
 * This is the PreAuth state in which we decide whether a login can be attempted
 * on a given network or whether we are stuck behind a walled garden.
 */
public class PreAuthState extends ConnectionState
{
    public PreAuthState(ConnectionManagerSM aCsm)
    {
        super("PreAuthState", aCsm);
    }
    
    /**
     * Only OS_CONN mode can block login here, and every other mode returns true. Blocking needs
     * all three conditions: the network asks for a username and password, none are set for the
     * account, and none came through the API.
     */
    private boolean canProceedForLogin(EnumConnectionMode connMode, WiFiNetwork network, Credentials credentials)
    {
        // check if the credentials we have are valid to issue a Login event
        if( connMode == EnumConnectionMode.OS_CONN &&
            network.requiresUsernamePassword() &&
            !AccountUtil.areCredentialsSet(mAppContext, credentials) &&
            !credentials.isCredentialsFromAPI())
        {
            Log.e(TAG, "Will not proceed to Login as credentials are missing");
            return false;
        }
        
        return true;
    }
    
    /**
     * Sends a WalledGardenEvent to indicate that we are stuck behind a walled garden
     * @param currentPayload payload of the current state
     */
    private void sendWalledGardenEvent (PreAuthPayload currentPayload)
    {
        WiFiNetwork network = (WiFiNetwork) currentPayload.getNetwork();
        WalledGardenEvent aEvent = new WalledGardenEvent(currentPayload.getConnectionMode(), network);
        aEvent.setAccumulator(mAccumulator);
        aEvent.setBehindCaptivePortal(true);
        super.postEvent(aEvent);
    }

    /**
     * Entering this state will trigger the whole PreAuth process,
     * although the actual work is done by Themis request/response.
     */
    @Override
    public void onEnter ()
    {
        super.onEnter();
        PreAuthPayload currentPayload = (PreAuthPayload) super.getPayload();

        // With no payload, nothing is posted, so the machine stays in this state until another
        // event moves it.
        if (currentPayload == null){
            Log.e(TAG, "received null payload - preauth failure");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) currentPayload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.PRE_AUTH, network);
        Credentials credentials = currentPayload.getCredentials();

        EnumConnectionMode connMode = currentPayload.getConnectionMode();

        switch (connMode)
        {
            case AUTO_CONN:
                // disable all the open probe network records we created.
                network.disableThemisProbeAuthRecords(true);
                break;

            default:
                break;
        }

        // A login that cannot proceed is reported as a walled garden behind a captive portal.
        // Otherwise the state waits for the Themis status and carries the AmIOn result forward.
        if ( !canProceedForLogin(connMode, network, credentials))
        {
            sendWalledGardenEvent(currentPayload);
        }
        else
        {
            // The mode and network are read again from the payload here, so they match the values
            // checked above.
            StateMachineEvent aEvent = new WaitForThemisStatusEvent(currentPayload.getConnectionMode(),
                                                            (WiFiNetwork) currentPayload.getNetwork(),
                                                            currentPayload.getAmIOnResult());
            aEvent.setAccumulator(mAccumulator);
            super.postEvent(aEvent);
        }
    }
}
