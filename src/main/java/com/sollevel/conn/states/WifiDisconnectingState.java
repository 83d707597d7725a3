/*
 * Drives a Wi-Fi disconnect. A DisconnectPayload starts disassociation: it broadcasts
 * DISCONNECTING and closes an open access session. On API 29 and later it re-evaluates the network
 * transport; older releases remove or disable the network configuration or simply disconnect. It
 * can then disable the network as well. This state posts WifiDisconnectedEvent itself only from
 * onTimeout, or at once when a WifiLinkPayload shows the link is already down, and both paths
 * attach its accumulator.
 */
package com.sollevel.conn.states;

import android.os.Build;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DeviceInfo;

/**
 * State entered on a disconnect. Performs network disconnection,
 * and disables the network if requested.
 */
public class WifiDisconnectingState extends ConnectionState {

    public WifiDisconnectingState(ConnectionManagerSM sm) {
        super("WifiDisconnectingState", sm);
    }

    /**
     * Disconnects from the current network.
     */
    private void disassociate(DisconnectPayload dp) {

        WifiStateMachine wifiSM = super.getWifiSM();

        WiFiNetwork wifiNetwork = (WiFiNetwork)dp.getNetwork();

        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTING, wifiNetwork);

        // The false flag marks this stop record as taken while still disconnecting;
        // sendWifiDisconnectedEvent and WifiDisconnectedState pass true.
        if (OAAUtil.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            OpenAccessAuthenticator oaa = OpenAccessAuthenticator.getInstance(mAppContext);
            oaa.collectSessionStopRecord(wifiNetwork, mConnectionManagerSM.getCurrentSessionId(), false);
        }

        int androidVersionNumber = DeviceInfo.getAndroidSdkVersion();
        // From API 29 the config is not removed and no disconnect is called directly; the
        // transport helper's evaluate(false) is used instead, and nothing happens if the helper is
        // null.
        if (androidVersionNumber >= Build.VERSION_CODES.Q) { // API 29
            NetworkTransportHelper networkTransportHelper = NetworkTransportHelper.getInstance(mAppContext);
            if (networkTransportHelper != null) {
                networkTransportHelper.evaluate(false);
            }
        } else {
            // Below API 29 the stored config is removed or disabled only if the Wi-Fi state
            // machine is connected or connecting and the connection manager allows removal;
            // otherwise a plain disconnect is issued.
            if (wifiSM.isConnectedOrConnecting() && mConnectionManagerSM.removeNetworkConfigAllowed(wifiNetwork)) {
                wifiSM.removeNetworkConfigOrDisable(wifiNetwork);
            } else {
                Log.i(TAG, "disconnecting from current network");
                wifiSM.disconnect();
            }
        }

        // Disabling runs on every API level, after the disconnect steps, whenever the payload asks
        // for it.
        if (dp.disablenetwork()) {
            wifiSM.disableNetwork(wifiNetwork);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        Log.d(TAG, getName(), " enter");
        OMPayload payload = super.getPayload();

        if (payload == null) {
            Log.e(TAG, "received null payload during disconnection start");
            return;
        }
        // A DisconnectPayload starts disassociation and leaves the event to onTimeout; a
        // WifiLinkPayload means the link is already down, so the event is sent now with the
        // connection manager's current mode.
        if (payload instanceof DisconnectPayload) {
            disassociate((DisconnectPayload)payload);
        } else if (payload instanceof WifiLinkPayload) {
            Log.i(TAG, "received WifiLinkPayload for WifiDisconnectingState, "
                       + "will get connection mode from ConnMgr");
            WifiLinkPayload wlp = (WifiLinkPayload)payload;
            sendWifiDisconnectedEvent(wlp.getWifiNetwork(), mConnectionManagerSM.getConnectMode());
        } else {
            Log.e(TAG, String.format("received unknown payload %s during connection initiation",
                    payload.getClass().getSimpleName()));
        }
    }

    /**
     * On timeout, assumes the network was disconnected and posts the
     * disconnected event.
     */
    @Override
    public void onTimeout() {
        super.onTimeout();

        OMPayload payload = super.getPayload();
        if (payload == null) {
            Log.e(TAG, "received null payload during disconnection start");
            return;
        }
        // Only a DisconnectPayload is handled on timeout; a WifiLinkPayload already posted its
        // event on entry, and other types are ignored.
        if (payload instanceof DisconnectPayload) {
            DisconnectPayload dp = (DisconnectPayload)payload;

            sendWifiDisconnectedEvent(
                (WiFiNetwork)dp.getNetwork(), mConnectionManagerSM.getConnectMode());
        }
    }

    /**
     * Notification that disconnected from our current network.
     */
    protected void sendWifiDisconnectedEvent(WiFiNetwork wifiNetwork, EnumConnectionMode currentConnectMode) {
        if (OAAUtil.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            OpenAccessAuthenticator oaa = OpenAccessAuthenticator.getInstance(mAppContext);
            oaa.collectSessionStopRecord(
                wifiNetwork, mConnectionManagerSM.getCurrentSessionId(), true);
        }
        StateMachineEvent event = new WifiDisconnectedEvent(wifiNetwork, currentConnectMode);
        // The event carries this state's accumulator so the recorded connection details travel
        // with it.
        event.setAccumulator(mAccumulator);

        postEvent(event);
    }

}
