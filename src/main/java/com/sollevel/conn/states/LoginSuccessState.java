/*
 * Handles the state entered after a successful login: on entry it reads the login result payload,
 * broadcasts a login-success status with the result code, records a connection history entry, and
 * then posts the next state machine event. When the network carries the managed QoE flag, the next
 * event asks for a QoE check. Otherwise the state machine is asked to evaluate and a Wi-Fi
 * connected event is posted directly.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.extras.WifiConnectedExtras;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * LoginSuccessState is entered when a login operation has been performed
 * successfully.
 *
 * Available Payload: {LoginResultPayload}
 *      - {int}                       code
 *      - {WiFiNetwork}               network
 */
public class LoginSuccessState extends ConnectionState
{
    public LoginSuccessState(ConnectionManagerSM sm)
    {
        super("LoginSuccessState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // send out a "login success" connectionStatus to the rest of the system
        LoginResultPayload loginPayload = (LoginResultPayload) getPayload();
        // A missing payload stops entry after logging, so no status, history entry or follow-up
        // event comes from this state.
        if (loginPayload == null) {
            Log.e(TAG, "received null payload instance during login success");
            return;
        }
        WiFiNetwork network = (WiFiNetwork) loginPayload.getNetwork();
        int loginResult = loginPayload.getLoginResult();

        broadcastConnectionEvent(EnumConnectionStatus.LOGIN_SUCCESS, network, loginResult);

        // insert successful connection history
        insertHistory(network.getThemisLocation(), mConnectionManagerSM.getLocation(),
                network.getAccessType(), loginResult, network.getSSID());

        // Posting the event last keeps the status broadcast and history insert ahead of the
        // transition it triggers.
        processSuccessResult(loginPayload);
    }

    protected void processSuccessResult(LoginResultPayload result)
    {
        WiFiNetwork result_ntwk = (WiFiNetwork) result.getNetwork();
        int result_reason = result.getLoginResult();
        EnumConnectionMode result_mode = result.getConnectionMode();
        EnumAuthenticationMethod result_auth = result.getAuthMethod();

        // broadcast events to whoever needs to know
        StateMachineEvent evt;
        // The managed QoE flag picks between two events that both carry the login code, mode, auth
        // method and network, with LOGIN_SUCCESS as the reason.
        if(result_ntwk.getManagedQoEFlag())
        {
            // managed QoE: run a QoE check before declaring the connection
            evt = new QoECheckEvent(result_reason, result_mode, result_auth, result_ntwk,
                                    EnumConnectSuccessReason.LOGIN_SUCCESS);
        } else {
            WifiConnectedExtras nwExtras = new WifiConnectedExtras();
            // Only the direct connected path builds extras, with a QoE action code of zero; the
            // QoE check event is created without extras.
            nwExtras.setQoeActionCode(0);
            // ping SM
            mConnectionManagerSM.evaluate(true);
            evt = new WifiConnectedEvent(result_reason, result_mode, result_auth,result_ntwk,
                                            EnumConnectSuccessReason.LOGIN_SUCCESS,nwExtras);
        }
        // This state's accumulator is handed to whichever event was chosen before it is posted.
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }
}
