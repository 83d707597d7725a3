/*
 * Runs when DHCP has handed the device an address on the connecting Wi-Fi network. On entry it
 * writes the client IP and DHCP details into the state's accumulator, broadcasts RECEIVED_IP, and,
 * when the SSID is usable or background location permission is held, starts a Themis status lookup
 * and attaches a session id to the log. It then hands off to a step chosen by SDK level: devices
 * before Lollipop post a PreAmIonEvent to start internet detection, and later devices post a
 * WifiTransportRequestEvent. Every step reads the same IPAcquiredPayload through getPayload, and
 * each posted event carries this state's accumulator.
 */
package com.sollevel.conn.states;

import android.os.Build;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;

import java.util.ArrayList;

/**
 *  state once we've received an IP address from a connecting Wi-Fi Network
 */
public class IPAcquiredState extends ConnectionState {
    /**
     * Passed to the superclass as the state name and used as the log tag.
     */
    private static String TAG = "IPAcquiredState";
    /**
     * Fixed once in the constructor, and invoked as the last step of onEnter.
     */
    private OnIPAcquired mOnIpAcquired;

    private interface OnIPAcquired {
        void onEnter();
    }

    /**
     * Used on Lollipop and later, where the next step asks for traffic to go over the Wi-Fi
     * network rather than starting internet detection directly.
     */
    private class IPAcquired_API21 implements OnIPAcquired {
        public void onEnter(){
            requestWifiTransport();
        }
    }

    /**
     * Used below Lollipop, where internet detection starts immediately.
     */
    private class IPAcquired implements OnIPAcquired {
        public void onEnter(){
            startInternetDetection();
        }
    }

    public IPAcquiredState(ConnectionManagerSM connectionManagerSM) {
        super(TAG, connectionManagerSM);
        // Build.VERSION_CODES.LOLLIPOP is API 21, so API 19 picks IPAcquired and API 21 or higher
        // picks IPAcquired_API21.
        mOnIpAcquired = DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.LOLLIPOP ? new IPAcquired() :new IPAcquired_API21();
    }

    /**
     * Fallback list with a single entry built from the configured AmIOn URL, the expected response
     * and the user agent; sendPreAmIOnEvent uses it only when no list is configured.
     */
    private ArrayList<AmIOnEntry> getDefaultAmIOnList() {
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
        amIOnList.add(new AmIOnEntry(Config.getInstance(mAppContext).getAmIOnUrl(),
                AppParams.getAmIOnResponse(), Constants.USER_AGENT));
        return amIOnList;
    }

    /**
     * adds a new accumulator that contains the dhcp info (ip addess, DNS1, DNS2, dhcp server ip
     * address and gateway)
     *
     * @param iPAcquiredPayload  the payload used to set the clientIp and the dhcpInfo
     */
    private void recordDhcpInfo(IPAcquiredPayload iPAcquiredPayload) {
        String ipAddress = iPAcquiredPayload.getClientIP();

        // dhcpInfo is dereferenced without a check, so the payload must carry DHCP info.
        OMDhcpInfo dhcpInfo = iPAcquiredPayload.getDhcp();

        String dns1 = dhcpInfo.getDns1();
        String dns2 = dhcpInfo.getDns2();
        String dhcpIpAddress = dhcpInfo.getServerAddress();
        String gateway = dhcpInfo.getGateway();

        // add info to json log
        super.addLeafAccumulator(new OMLeafAccumulator("clientIPAddress", ipAddress));
        // Stored as decimal epoch milliseconds.
        super.addLeafAccumulator(new OMLeafAccumulator("dhcpAcquiredMillis",
                Long.toString(System.currentTimeMillis())));

        // Nested "DHCPInfo" object; its NIC leaf repeats the client IP that is also logged at top
        // level.
        OMAccumulator obj = new OMAccumulator("DHCPInfo");
        obj.addLeafAccumulator(new OMLeafAccumulator("NIC", ipAddress));
        obj.addLeafAccumulator(new OMLeafAccumulator("DNS1", dns1));
        obj.addLeafAccumulator(new OMLeafAccumulator("DNS2", dns2));
        obj.addLeafAccumulator(new OMLeafAccumulator("DHCP", dhcpIpAddress));
        obj.addLeafAccumulator(new OMLeafAccumulator("Gateway", gateway));
        super.addAccumulator(obj);
    }

    /**
     * Request Wi-Fi transport
     * posts a WifiTransportRequestEvent to the connection manager
     */
    private void requestWifiTransport()
    {
        Log.i(TAG, "request traffic over Wi-Fi network");
        // A null payload logs and posts nothing, so no follow-up event leaves this state.
        IPAcquiredPayload payload = (IPAcquiredPayload) getPayload();
        if (payload == null) {
            Log.e(TAG, "received null payload - failure to start internet check");
            return;
        }
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode eMode = payload.getConnectionMode();
        WifiTransportRequestEvent packetForwardingEvent = new WifiTransportRequestEvent(eMode, network);
        // Attaching the accumulator lets the state that handles the event keep adding to the same
        // connection log.
        packetForwardingEvent.setAccumulator(getAccumulator());
        super.postEvent(packetForwardingEvent);
    }

    /**
     * sends PreAmIonEvent to the connection manager
     * @param eMode the connection mode
     * @param network the intended wlan network
     */
    private void sendPreAmIOnEvent(EnumConnectionMode eMode, WiFiNetwork network) {
        PreAmIonEvent pre = new PreAmIonEvent(eMode, network);
        // A configured list wins; only null triggers the default, and an empty list is passed on
        // as is.
        ArrayList<AmIOnEntry> amIOnList = Config.getInstance(mAppContext).getAmIOnList();
        if (amIOnList == null) {
            Log.e(TAG, "no AmIOn entry configured, getting default config");
            amIOnList = getDefaultAmIOnList();
        }

        if (amIOnList != null)
            pre.setAmIOnConfig(amIOnList);

        pre.setAccumulator(super.getAccumulator());
        super.postEvent(pre);
    }

    /**
     * Starts to detect internet status.
     * sends a PreAmIonEvent to the connection manager
     */
    private void startInternetDetection()
    {
        IPAcquiredPayload payload = (IPAcquiredPayload) getPayload();
        if (payload == null) {
            Log.e(TAG, "received null payload - failure to start internet check");
            return;
        }
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode eMode = payload.getConnectionMode();
        sendPreAmIOnEvent(eMode, network);
    }

    /**
     * Records the DHCP info, publishes connection event RECEIVED_IP and continues
     * with the Wi-Fi transport request or the internet detection.
     */
    public void onEnter() {
        // The base entry logic runs before the payload is read.
        super.onEnter();

        IPAcquiredPayload payload = (IPAcquiredPayload) getPayload();
        // Returning here skips the DHCP record, the broadcast and the SDK-specific step, so no
        // event is posted.
        if (payload == null) {
            Log.e(TAG, "received null payload in IPAcquiredState");
            return;
        }

        recordDhcpInfo(payload);

        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.RECEIVED_IP, network);
        RuntimePermissionHelper helper = RuntimePermissionHelper.getInstance(mAppContext);
        // Both conditions must hold to skip the Themis and session-id work: an invalid SSID with
        // background location permission still takes the else branch. Either way the SDK-specific
        // step below runs.
        if (!network.isValidSSID() && !helper.hasBackgroundLocationPermission()){
            Log.i(TAG, "ssid name is unknown because of no location permission");
        } else {
            if (!network.isThemisStatusKnown()) {
                // if Themis status is unknown, try to check the current status
                Log.i(TAG, "Themis status not known! Checking..");
                EventCenter.getInstance().broadcast(new OMFindThemisStatusEvent(network));
            }

            final EnumConnectionMode eMode = payload.getConnectionMode();

            // The state machine handles the session id first, so getCurrentSessionId below returns
            // the id for this network and mode.
            mConnectionManagerSM.onHandleSessionId(network, eMode);
            // The session id is added with both the state's accumulator and its "connectionFlow"
            // child.
            final OMAccumulator cfAcc = super.getAccumulator().getAccumulator("connectionFlow");
            ConnectionAccumulatorHelper.getInstance(super.mAppContext).addSessionId(
                    super.getAccumulator(), cfAcc, mConnectionManagerSM.getCurrentSessionId());
        }
        mOnIpAcquired.onEnter();
    }
}
