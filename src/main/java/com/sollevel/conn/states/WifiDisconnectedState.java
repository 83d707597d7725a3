/*
 * Handles entry into the Wi-Fi disconnected state: it closes an open access session, resets the
 * network's auth record iteration, broadcasts DISCONNECTED status, connectivity and result events,
 * and finally posts a DisconnectDoneEvent carrying the connection mode.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.util.OAAUtil;

/**
 * Notifies listeners of the disconnected state and posts DisconnectDone.
 */
public class WifiDisconnectedState extends ConnectionState {

    public WifiDisconnectedState(ConnectionManagerSM sm) {
        super("WifiDisconnectedState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        Log.d(TAG, getName(), " enter");
        DisconnectPayload dp = (DisconnectPayload) getPayload();
        if (dp == null) {
            Log.e(TAG, "received null payload instance during wifi disconnected state");
            // Even without a payload a DisconnectDoneEvent is posted, with a null network, so the
            // state machine still gets its completion event.
            postEvent(new DisconnectDoneEvent(mConnectionManagerSM.getConnectMode(), null));
            return;
        }

        WiFiNetwork wifiNetwork = (WiFiNetwork) dp.getNetwork();
        if(OAAUtil.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            OpenAccessAuthenticator oaa = OpenAccessAuthenticator.getInstance(mAppContext);
            // Only open access networks get a session stop record; the third argument is true
            // here, as in WifiDisconnectingState.sendWifiDisconnectedEvent.
            oaa.collectSessionStopRecord(wifiNetwork, mConnectionManagerSM.getCurrentSessionId(), true);
        }

        processDisconnected(dp);
    }

    /**
     * Updates ConnectionManager status and dispatches events.
     */
    protected void processDisconnected(DisconnectPayload dp) {

        WiFiNetwork wifiNetwork = (WiFiNetwork) dp.getNetwork();
        // Reset to the first auth record again.
        wifiNetwork.resetAuthRecordIteration();

        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, wifiNetwork);
        // post wifi connectivity event.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.DISCONNECTED, "wifi"));

        // The result event reports code 0, as no status code comes with a disconnect.
        broadcastConnectionResultEvent(EnumConnectionStatus.DISCONNECTED, wifiNetwork, 0);
        // DisconnectDoneEvent is posted last, after every broadcast, and carries the same network.
        postEvent(new DisconnectDoneEvent(mConnectionManagerSM.getConnectMode(), wifiNetwork));
    }
}
