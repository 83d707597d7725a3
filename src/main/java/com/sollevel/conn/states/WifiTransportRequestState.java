package com.sollevel.conn.states;

import android.net.Network;

import com.sollevel.conn.ActiveTransportNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WaitForAppForegroundEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.WifiTransportRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;

import java.util.ArrayList;

/**
 * State that requests the wifi network transport and waits until it is available,
 * then starts the internet check.
 */
public class WifiTransportRequestState extends ConnectionState {

    /**
     * Both receivers are created on each entry and unsubscribed and nulled on exit.
     */
    private TransportAvailableReceiver mTransportAvailableReceiver;
    private TransportLossReceiver mTransportLossReceiver;

    private WiFiNetwork mWifiNetwork;

    private NetworkTransportHelper mTransportHelper;
    /**
     * Set once the first availability event has started the internet check, so a repeated event
     * does not post a second one. Cleared on entry and on transport loss.
     */
    private boolean mIsTransportAvailable;

    public WifiTransportRequestState(ConnectionManagerSM sm) {
        super("WifiTransportRequestState", sm);
    }

    /**
     * Returns a default AmIOn list built from the configured AmIOn url and response.
     * Used when no AmIOn list is configured.
     * @return ArrayList<AmIOnEntry> list containing the default AmIOn entry
     */
    private ArrayList<AmIOnEntry> getDefaultAmIOnList(){
        // The default list always holds exactly one entry: the configured URL, the expected
        // response and the app user agent.
        ArrayList<AmIOnEntry> defaultAmIOnList = new ArrayList<AmIOnEntry>();
        defaultAmIOnList.add(new AmIOnEntry(Config.getInstance(mAppContext).getAmIOnUrl(),
                AppParams.getAmIOnResponse(), Constants.USER_AGENT));
        return defaultAmIOnList;
    }

    /**
     * Post PreAmIOnEvent to start the internet check
     */
    private void postPreAmIOnEvent() {
        // A payload of another type throws ClassCastException here; only null reaches the check
        // below.
        ConnectivityPayload wtrp = (WifiTransportRequestPayload) getPayload();
        if (wtrp == null) {
            Log.e(TAG, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork wifiNetwork = (WiFiNetwork) wtrp.getNetwork();
        String ssid = wifiNetwork.getSSID();

        // Wait for the app to come to foreground if the ssid is unknown and there is no background location permission.
        RuntimePermissionHelper runtimePermHelper = RuntimePermissionHelper.getInstance(mAppContext);
        // The wait happens only when both hold: the SSID is not valid and background location
        // permission is missing. Either a valid SSID or the permission lets the internet check
        // start now.
        if (!WifiUtil.isValidSSID(ssid) && !runtimePermHelper.hasBackgroundLocationPermission()) {
            Log.i(TAG, "post WaitForAppForegroundEvent, as SSID name is not known");
            StateMachineEvent waitForAppFgEvent = new WaitForAppForegroundEvent(wifiNetwork, wtrp.getConnectionMode());
            waitForAppFgEvent.setAccumulator(super.getAccumulator());
            super.postEvent(waitForAppFgEvent);
        } else {
            PreAmIonEvent preAmIonEvent = new PreAmIonEvent(wtrp.getConnectionMode(), wifiNetwork);
            ArrayList<AmIOnEntry> amIOnList = Config.getInstance(mAppContext).getAmIOnList();
            // Only a null list is replaced by the default; an empty configured list is passed on
            // as is.
            if (amIOnList == null) {
                Log.e(TAG, "no AmIOn entry configured, getting default config");
                amIOnList = getDefaultAmIOnList();// fall back to default configuration
            }

            // getDefaultAmIOnList never returns null, so this test always passes.
            if (amIOnList != null)// safety test to ensure non-null list is passed into event
                preAmIonEvent.setAmIOnConfig(amIOnList);

            preAmIonEvent.setAccumulator(super.getAccumulator());
            super.postEvent(preAmIonEvent);
        }
    }

    private void registerTransportReceivers() {
        mTransportAvailableReceiver = new TransportAvailableReceiver();
        mTransportLossReceiver = new TransportLossReceiver();
        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, mTransportAvailableReceiver);
        EventCenter.getInstance().subscribe(OMTransportLostEvent.class, mTransportLossReceiver);
    }

    private void unregisterTransportReceivers() {
        EventCenter.getInstance().unsubscribe(mTransportAvailableReceiver);
        EventCenter.getInstance().unsubscribe(mTransportLossReceiver);
        mTransportAvailableReceiver = null;
        mTransportLossReceiver = null;
    }

    /**
     * Overridden from abstract State class. Requests the wifi transport; if it is already available,
     * starts the internet check, else waits for the transport available event.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // Cleared before the payload check, so a value left from an earlier entry cannot block the
        // availability receiver.
        mIsTransportAvailable = false; //clear transport availability flag.

        ConnectivityPayload wtrp = (WifiTransportRequestPayload) getPayload();
        if (wtrp == null) {
            Log.e(TAG, "received null payload in WifiTransportRequestState");
            return;
        }

        // Subscribed before requestNetwork, so an availability event raised during the request is
        // not missed.
        registerTransportReceivers();

        mWifiNetwork = (WiFiNetwork) wtrp.getNetwork();

        mConnectionManagerSM.notifyConnectionSwitch(); // Notification of switch to wifi.

        // begin a network transport request to wait for network connection over wifi
        mTransportHelper = getNetworkTransportHelper();
        // If the transport is already available, the check starts here. Otherwise it starts from
        // TransportAvailableReceiver. With no helper, neither happens.
        if (mTransportHelper != null) {
            if (mTransportHelper.requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_WIFI)
                    == NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE) {
                postPreAmIOnEvent();
            } else {
                Log.i(TAG, "Request network transport to Wi-Fi");
            }
        }
    }

    /**
     * Overridden from abstract State class. Unregisters the transport receivers.
     */
    @Override
    public void onExit() {
        super.onExit();
        unregisterTransportReceivers();
    }

    private class TransportAvailableReceiver extends OMEventReceiver<OMTransportAvailableEvent> {
        @Override
        public void onEvent(OMTransportAvailableEvent event) {
            // Only the first availability event after entry, or after a loss, acts. Later ones are
            // ignored until a loss clears the flag.
            if ((event != null) && !mIsTransportAvailable) { // allow only once.
                ActiveTransportNetwork transportNetwork = event.getTransportNetwork();
                // With a null transport network the flag stays clear, so a later availability
                // event can still start the check.
                if (transportNetwork != null) {
                    Network network = transportNetwork.getNetwork();
                    Log.i(TAG, "onAvailable:", network);

                    // broadcast that transport is available.
                    broadcastConnectionEvent(EnumConnectionStatus.WIFI_TRANSPORT_AVAILABLE, mWifiNetwork);
                    postPreAmIOnEvent();

                    // set transport as available.
                    mIsTransportAvailable = true;
                } else {
                    Log.e(TAG, "invalid active transport");
                }
            }
        }
    }

    private class TransportLossReceiver extends OMEventReceiver<OMTransportLostEvent> {
        @Override
        public void onEvent(OMTransportLostEvent event) {
            if (event != null) {
                // transport is now unavailable.
                mIsTransportAvailable = false;

                ActiveTransportNetwork transportNetwork = event.getTransportNetwork();
                if (transportNetwork != null) {
                    Network network =  transportNetwork.getNetwork();
                    Log.i(TAG, "onLost:", network);
                }
            }
        }
    }
}
