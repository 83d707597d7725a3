/*
 * Handles entry into the Wi-Fi connected state: onEnter passes the WifiConnectedPayload to
 * processConnected. That method marks the connection manager connected to the network's SSID and
 * has the open access authenticator upload stored failed session records and, for most status
 * codes, authenticate. It then writes status and end times into the accumulators, broadcasts
 * connected, result, POI and online events, and records a PROMOTE action.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.payload.WifiConnectedPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.util.TimeUtil;

/**
 * Updates ConnectionManagerSM with WifiConnected details.
 *
 * Records connection results and performs Open Access Authentication.
 */
public class WifiConnectedState extends ConnectionState {

    public WifiConnectedState(ConnectionManagerSM sm) {
        super("WifiConnectedState", sm);
    }

    /**
     * Overridden from abstract State class. Returns if there is no payload,
     * else processes the connected payload.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // The cast expects a WifiConnectedPayload; any other payload type throws
        // ClassCastException here, while null passes the cast and is handled below.
        WifiConnectedPayload wcp = (WifiConnectedPayload)getPayload();
        // With no payload nothing is recorded or broadcast, so no CONNECTED event goes out for
        // this entry.
        if (wcp == null) {
            Log.e(TAG, "received null payload in wificonnected state");
            return;
        }
        processConnected(wcp);
    }

    /**
     * Updates ConnectionManager with status and state.
     */
    protected void processConnected(WifiConnectedPayload wcp) {
        WiFiNetwork wifiNetwork = (WiFiNetwork) wcp.getNetwork();
        mConnectionManagerSM.updateConnected(wifiNetwork.getSSID());

        // Once the device is connected, try to upload any failed session that
        // has not been uploaded.
        int connectionCode = wcp.getConnectionStatusCode();
        // Stored session records are uploaded on every connect, whatever the status code, and
        // before any new auth request is sent.
        OpenAccessAuthenticator oaa = OpenAccessAuthenticator.getInstance(mAppContext);
        oaa.uploadFailedSessionRecords();

        // Skip the open access auth request for these status codes
        if ((connectionCode != 14407) &&
            (connectionCode != 23000) &&
            (connectionCode != 27052)) {

            // The auth request goes out only when the code is none of the three above and the
            // network's current auth record is open access.
            if(OAAUtil.isOpenAccess(wifiNetwork.getCurrentAuthRecord()))
                OpenAccessAuthenticator.getInstance(mAppContext)
                        .performAuthRequest(wifiNetwork, mConnectionManagerSM.getCurrentSessionId());
        }

        // For this code the X8021 entry under the Authentication accumulator also gets status 1
        // and end times; if either level is absent, this step is skipped.
        if (connectionCode == 21050) {
            OMAccumulator connectionAccumulator = super.getAccumulator().getAccumulator("Authentication");
            if (connectionAccumulator != null) {
                OMAccumulator authAccumulator = connectionAccumulator.getAccumulator(EnumAuthenticationMethod.X8021.toString());
                if (authAccumulator != null) {
                    setConnectionStatus(authAccumulator, 1, connectionCode);
                    authAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
                    authAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis",
                                                                            Long.toString(System.currentTimeMillis())));
                }
            }
        }

        Object extra = wcp.getExtra();

        // For every code, status 1 with the payload's code is written to this state's own
        // accumulator, followed by the end time in readable and millisecond form.
        super.setConnectionStatus(1, connectionCode);
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis",
                                                Long.toString(System.currentTimeMillis())));

        // Only the connection event carries the payload's extra object; the result event below
        // gets status and code alone.
        broadcastConnectionEvent(EnumConnectionStatus.CONNECTED, wifiNetwork, connectionCode, extra);

        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTED, wifiNetwork, connectionCode);

        mConnectionManagerSM.broadcastPoiUpdateEvent(wifiNetwork);

        // post wifi connectivity event.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));

        ConnectionState.recordConnectionEvent(wifiNetwork, ConnectionManagerSM.Action.PROMOTE);
    }

}
