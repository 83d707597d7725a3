/*
 * Handles the mobile data disconnected state: on entry it broadcasts a disconnected status for the
 * payload's mobile network and then posts a disconnect done event.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * MdsDisconnectedState indicates that CM is disconnected over Mobile.
 *
 * Example Payload: {MdsNetworkPayload}
 *      - {MdsNetwork}        network
 *
 */
public class MdsDisconnectedState extends ConnectionState {

    public MdsDisconnectedState(ConnectionManagerSM sm) {
        super("MdsDisconnectedState", sm);
	}
		
    @Override
    public void onEnter() {
        super.onEnter();

        ConnectivityPayload payload = (MdsNetworkPayload) getPayload();
        // A null payload does not stop entry here; the broadcast and event still go out with a
        // null network, and the event also gets a null connection mode.
        MdsNetwork result_ntwk = null;
        if(payload != null) {
            result_ntwk = (MdsNetwork) payload.getNetwork();
        }
        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, result_ntwk);

       // signal that the mobile disconnect is done
        DisconnectDoneEvent evt = new DisconnectDoneEvent(payload != null ? payload.getConnectionMode() : null, result_ntwk);
        super.postEvent(evt);
    }

}
