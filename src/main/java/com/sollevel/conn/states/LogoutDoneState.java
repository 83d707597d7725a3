/*
 * Handles the state entered once a logout completes: it broadcasts a logout-completed status for
 * the payload's network, then posts a Wi-Fi disconnecting event that carries the same connection
 * mode and network, with this state's accumulator attached.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * LogoutDoneState is entered when a logout operation has completed.
 *
 * Available Payload: {ConnectivityPayload}
 *          - {EnumConnectionMode}         connectionMode
 *          - {Network}                    Network
 */
public class LogoutDoneState extends ConnectionState
{
    public LogoutDoneState(ConnectionManagerSM sm)
    {
        super("LogoutDoneState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // send out a "logout completed" connectionStatus to the rest of the system
        ConnectivityPayload payload = (ConnectivityPayload) getPayload();
        // Without a payload the method only logs and returns, so neither the status broadcast nor
        // the disconnecting event is sent.
        if (payload == null) {
            Log.e(TAG, "received null ConnectivityPayload during LogoutDoneState");
            return;
        }
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.LOGOUT_COMPLETED, network);

        processLogoutDone(payload);
    }

    protected void processLogoutDone(ConnectivityPayload result)
    {
        WiFiNetwork result_ntwk = (WiFiNetwork) result.getNetwork();
        EnumConnectionMode result_mode = result.getConnectionMode();

        // Only the connection mode and network are forwarded from the payload.
        StateMachineEvent evt = new WifiDisconnectingEvent( result_mode,result_ntwk);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }
}
