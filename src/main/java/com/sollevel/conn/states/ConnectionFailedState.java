package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.payload.AssociationFailedPayload;
import com.sollevel.conn.payload.PreAuthActionPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumPreAuthAction;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.TimeUtil;

/**
 * State machine state that corresponds to Connection failure. In this state, association failure
 * and pre-auth action payloads are handled.
 */
public class ConnectionFailedState extends ConnectionState {

    /** 
     * Create a ConnectionFailed state for the given ConnectionManagerSM.
     */
    public ConnectionFailedState(ConnectionManagerSM connectionManagerSM) {
        super("ConnectionFailedState", connectionManagerSM);
    }

    /**
     * Process the pre-auth action payload. If PreAuth requested "DISCONNECT", initiate a
     * disconnect request; if it requested "ASSOCIATE", send a walled garden event.
     * @param papayload PreAuthActionPayload containing the PreAuth Result and Network info.
     */
    private void processPreAuthPayload(PreAuthActionPayload papayload) {

        // Only OS_CONN or UNINITIALIZED modes advance the session id here. Auto and user connects
        // keep the current one.
        EnumPreAuthAction preAuthAction = papayload.getPreAuthResult();        
        WiFiNetwork networkFail = (WiFiNetwork)papayload.getNetwork();
        if ( papayload.getConnectionMode() == EnumConnectionMode.OS_CONN ||
                papayload.getConnectionMode() == EnumConnectionMode.UNINITIALIZED)

        {
            // Increment the baseSessionId and record the new session id in the connection flow accumulator.
            mConnectionManagerSM.incrementBaseSessionId(networkFail.getCurrentAuthRecord());

            OMAccumulator connectionFlowAccumulator = super.getAccumulator().getAccumulator("connectionFlow");
            String sessionId = mConnectionManagerSM.getCurrentSessionId();
            ConnectionAccumulatorHelper.getInstance(mAppContext).addSessionId(getAccumulator(), connectionFlowAccumulator, sessionId);
        }
        // Status 0 with the fixed code 23009 is recorded for every pre-auth result, whatever
        // action was requested.
        super.setConnectionStatus(0, 23009);
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        // This broadcast goes out before any disconnect or walled-garden event is posted.
        broadcastConnectionEvent(EnumConnectionStatus.PRE_AUTH_RESULT_ACTION, papayload.getNetwork());
        
        // DISCONNECT records the network as DISABLE and requests teardown. The return stops a
        // walled-garden event from also being sent.
        if (preAuthAction == EnumPreAuthAction.DISCONNECT) {
            recordConnectionEvent(networkFail, ConnectionManagerSM.Action.DISABLE);
            sendDisconnectRequestEvent(papayload.getConnectionMode(), networkFail);
            return;
        }
        // Any action other than DISCONNECT or ASSOCIATE ends here without posting an event.
        if (preAuthAction == EnumPreAuthAction.ASSOCIATE) {
            // if connection could be made, send a WalledGarden event.
            sendWalledGardenEvent(networkFail, papayload.getConnectionMode());
        }
    }

    /**
     * Sends a DisconnectRequest Event that will cause the connection to be torn down.
     * @param connectMode connection mode (user or auto) to be passed into the event
     * @param network WiFiNetwork object specifying network to disconnect.
     */
    private void sendDisconnectRequestEvent(EnumConnectionMode connectMode, WiFiNetwork network) {
        StateMachineEvent event = new DisconnectRequestEvent(connectMode, network);
        // The event carries this state's accumulator, so the next state keeps recording into the
        // same connection flow.
        event.setAccumulator(mAccumulator);
        super.postEvent(event);
    }

    /**
     * Sends a WalledGardenEvent for a network behind a captive portal.
     * @param network The WiFiNetwork best suited for pre-auth.
     * @param connectMode is the preauth operation during user/auto connect 
     */
    private void sendWalledGardenEvent(WiFiNetwork network, EnumConnectionMode connectMode) {
        WalledGardenEvent wgEvent = new WalledGardenEvent(connectMode, network);
        wgEvent.setAccumulator(mAccumulator);
        wgEvent.setBehindCaptivePortal(true);
        super.postEvent(wgEvent);
    }

    /**
     * Used to send walled garden event with the given captive portal flag.
     * @param network
     * @param connectMode
     * @param isBehindCaptivePortal
     */
    private void sendWalledGardenEvent(WiFiNetwork network, EnumConnectionMode connectMode, boolean isBehindCaptivePortal) {
        // Unlike the two-argument overload, the captive-portal flag comes from the caller instead
        // of always being true.
        StateMachineEvent wgEvent = new WalledGardenEvent(connectMode, network, isBehindCaptivePortal);
        wgEvent.setAccumulator(mAccumulator);
        super.postEvent(wgEvent);
    }

    private void setAccumulatorData(int failureCode) {

        String currentTime = TimeUtil.getCurrentTime(); // get time now
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", currentTime));
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        super.setConnectionStatus(0,failureCode);
    }
    /**
     * Records the failure and end time in the 802.1X authentication accumulator.
     * @param failureCode
     */
    private void setAuthAccumulatorFor8021x(int failureCode) {
        // If either the Authentication or the 802.1X child accumulator is missing, nothing is
        // recorded.
        OMAccumulator authAccumulator = mAccumulator.getAccumulator("Authentication");
        if (authAccumulator != null) {
            OMAccumulator method8021xAccumulator = authAccumulator.getAccumulator(EnumAuthenticationMethod.X8021.toString());
            if (method8021xAccumulator != null) {
                setConnectionStatus(method8021xAccumulator, 0, failureCode);
                method8021xAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
                method8021xAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            }
        }
    }
    
    /**
     * Called as a new state is entered. Gets the current payload and processes it as an
     * association failure or a pre-auth action payload.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        Log.d(TAG, getName(), " enter");
        OMPayload payload = super.getPayload();
        // With no payload there is no network to report, so DisconnectDoneEvent is posted with a
        // null network to move the machine on.
        if (payload == null) {
            Log.e(TAG, "null payload during ConnectionFailedState, will send disconnect done");
            super.postEvent(new DisconnectDoneEvent(mConnectionManagerSM.getConnectMode(),
                    null));
            return;
        }
        if (payload instanceof AssociationFailedPayload) {
            processAssociationFailurePayload((AssociationFailedPayload) payload);
        }
        else if (payload instanceof PreAuthActionPayload) {
            processPreAuthPayload((PreAuthActionPayload) payload);
        }
        else {
            // No event is posted for an unknown payload, so the machine stays here.
            Log.e(TAG, "unknwon payload during ConnectionFailedState");
        }
    }

    protected void processAssociationFailurePayload(AssociationFailedPayload payload) {
        int failureCode = payload.getFailureCode();
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        EnumConnectionMode connMode = payload.getConnectionMode();
        
        // Accumulator data is written before the network is demoted and before any broadcast.
        setAssociationFailedData(failureCode, network);
        recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);

        EnumConnectionStatus status; 
        // Any reason not listed, including a null-free unlisted enum value, is reported as the
        // generic CONNECTION_FAILED.
        switch (payload.getAssociationFailureReason()) {
        case ASSOCIATION_FAILED:
            status = EnumConnectionStatus.ASSOCIATION_FAILED;
            break;
        case FAILED_TO_OBTAIN_IP:
            status = EnumConnectionStatus.IP_CONFIG_FAILED;
            break;
        case EAP_CERTIFICATE_FAILURE:
            status = EnumConnectionStatus.CERTIFICATE_EXPIRED;
            break;
        case EAP_AUTHENTICATION_FAILURE:
            status = EnumConnectionStatus.LOGIN_FAILED;
            break;
        case WIFI_KEY_INVALID:
            status = EnumConnectionStatus.WIFI_KEY_INVALID;
            break;
        default:
            status = EnumConnectionStatus.CONNECTION_FAILED;
        }

        // Runs for auto and user connects, and for any login failure regardless of mode.
        // ConnectingState already advances the id before building 1X credentials, which is why 1X
        // is excluded below.
        if(connMode == EnumConnectionMode.AUTO_CONN || connMode == EnumConnectionMode.USER_CONN
                || status == EnumConnectionStatus.LOGIN_FAILED)
        {
            // The base session id is not incremented when the current auth method is 1X.
            // A null auth record counts as Unknown, so the session id is still advanced.
            if((network.getCurrentAuthRecord() != null ? network.getCurrentAuthRecord().getAuthMethod() : EnumAuthenticationMethod.Unknown) != EnumAuthenticationMethod.X8021)
                mConnectionManagerSM.incrementBaseSessionId(network.getCurrentAuthRecord());

            OMAccumulator connectionAccumulator = super.getAccumulator();
            // Without a connection accumulator the new session id is not recorded anywhere.
            if (connectionAccumulator != null){
                OMAccumulator connectionFlowAccumulator = connectionAccumulator.getAccumulator("connectionFlow");
                ConnectionAccumulatorHelper.getInstance(mAppContext).addSessionId(getAccumulator(), connectionFlowAccumulator, mConnectionManagerSM.getCurrentSessionId());
            }
        }

        if (status == EnumConnectionStatus.LOGIN_FAILED) { /* Report the failure as login failed */
        	Log.i(TAG, "login failed for 8021x ");
            boolean isCredFromAPI = payload.IsCredFromApi();
            // Credentials count as auto-assigned only when the preference says so and they did not
            // come from the API.
            boolean isAutoAssigned = UserPref.getInstance(mAppContext).isAutoAssignedCredentials() && !isCredFromAPI;
            LoginFailedExtras extras = new LoginFailedExtras(true, isAutoAssigned, null);

            broadcastConnectionEvent(status, network, failureCode, extras);
        } else {
            broadcastConnectionEvent(status, network, failureCode);
        }
        
        // Listeners receive events in this order: the specific status, then the CONNECTION_FAILED
        // result, then DISCONNECTED, then DisconnectDoneEvent.
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, network, failureCode);

        WifiStateMachine wifiSM = super.getWifiSM();      

        // The network config is touched only for client-initiated connections. Removal takes
        // priority, and an invalid key leads to disabling only when removal is not allowed. A null
        // WifiStateMachine skips both.
        if(mConnectionManagerSM.isClientInitiatedConnection())
        {
            if (mConnectionManagerSM.removeNetworkConfigAllowed(network)) {
                if(wifiSM!=null) {
                    wifiSM.removeNetworkConfigOrDisable(network);
                }
            }
            // If there is an invalid wifi key, disable the network.
            else if (status == EnumConnectionStatus.WIFI_KEY_INVALID) {
                if(wifiSM != null){
                    wifiSM.disableNetwork(network);
                }
            }
        }

        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network, failureCode);

        // DisconnectDoneEvent is posted last, after every broadcast, and leaves the failed state.
        super.postEvent(new DisconnectDoneEvent(mConnectionManagerSM.getConnectMode(),
                network));
    }

    protected void setAssociationFailedData(int failureCode, WiFiNetwork network) {
        // 802.1X networks update both the 1X authentication accumulator and the connection
        // accumulator. Other networks update only the latter and also run the false-positive
        // check.
        if (network.getAccessType() == EnumAuthenticationMethod.X8021) {
            setAuthAccumulatorFor8021x(failureCode);
            setAccumulatorData(failureCode);
        }
        else {
            setAccumulatorData(failureCode);
            super.evaluatePossibleFalsePositive(network);
        }
    }
}
