package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AppParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connection manager's state machine on a connection: a connect request and the link coming
 * up lead, through the AmIOn test, to the connected state; a disconnect request leads back to
 * idle; a failed EAP login is reported as such and ends the attempt. The AmIOn host is served on
 * this machine through an HTTP proxy; the OS's Wi-Fi and connectivity are Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ConnectionManagerSMTest {

    private AmIOnHost host;
    private Context context;
    private ConnectionManagerSM cm;

    @Before
    public void setUp() throws IOException {
        host = new AmIOnHost();
        context = RuntimeEnvironment.getApplication();
        AppParams.setcontext(context);
        // The OS's lease for the link: 192.168.1.20 from the gateway 192.168.1.1.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.serverAddress = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ReflectionHelpers.setField(shadowOf(wifiManager), "dhcpInfo", dhcp);
        // What the SDK's start does before the connection manager is used (ClientInitializer
        // loads the connection policies).
        EventCenter.getInstance().initialize(context);
        CMPolicyManager.getInstance().initialize(context, null);
        cm = ConnectionManagerSM.getInstance(context);
        // Provisioning reports success, which starts the Wi-Fi link state machine.
        EventCenter.getInstance().broadcast(new OMProvisionEvent(
                ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Waits for the state, letting the main looper deliver the SDK's broadcasts meanwhile.
     */
    private void awaitState(String expected, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!expected.equals(cm.getCurrentState().getName()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, cm.getCurrentState().getName());
    }

    /** The connection statuses the SDK broadcasts from now on, in order. */
    private static List<EnumConnectionStatus> collectStatuses() {
        final List<EnumConnectionStatus> statuses = Collections.synchronizedList(new ArrayList<EnumConnectionStatus>());
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new OMEventReceiver<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        return statuses;
    }

    /**
     * Asks for the connection, and answers the pre-connect broadcast as the connection policy
     * does when it lets a connection go ahead.
     */
    private void connect(WiFiNetwork network) throws InterruptedException {
        awaitState("IdleState", 10000);
        cm.initiateConnection(EnumConnectionMode.USER_CONN, network);
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, EnumConnectionMode.USER_CONN));
        awaitState("ConnectingState", 5000);
        long end = System.currentTimeMillis() + 5000;
        while (!"LinkInitiatedState".equals(cm.getWifiSM().getCurrentState().getName()) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // The OS reports the link coming up, as OMWifiManager passes it on.
        cm.getWifiSM().onWifiLinkNotification(new LinkConnectingEvent(network));
        cm.getWifiSM().onWifiLinkNotification(new ObtainIPAddrEvent(network));
        cm.getWifiSM().onWifiLinkNotification(new LinkConnectedEvent(network));
        // The OS grants the Wi-Fi network that the connection manager requests as transport.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        end = System.currentTimeMillis() + 5000;
        while ((shadowOf(connectivity).getNetworkCallbacks().isEmpty()
                || "ConnectingState".equals(cm.getCurrentState().getName())
                || "IPAcquiredState".equals(cm.getCurrentState().getName()))
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(100));
    }

    @Test
    public void connectRequestReachesConnectedAndDisconnectReturnsToIdle() throws Exception {
        host.reply(200, "<html>" + Config.getInstance(context).getAmIOnList().get(0).getResponse() + "</html>");
        WiFiNetwork network = new WiFiNetwork("HomeNet", "aa:bb:cc:dd:ee:f0", "[ESS]", -50, 2412, "Open");

        connect(network);
        awaitState("WifiConnectedState", 20000);

        cm.disconnect(network);
        awaitState("WifiDisconnectingState", 5000);
        awaitState("IdleState", 15000);
    }

    @Test
    public void loginAfterTheRoamingAlertOnAConnectedNetworkRunsTheInternetTest() throws Exception {
        host.reply(200, "<html>" + Config.getInstance(context).getAmIOnList().get(0).getResponse() + "</html>");
        WiFiNetwork network = new WiFiNetwork("RoamNet", "aa:bb:cc:dd:ee:f4", "[ESS]", -50, 2412, "Open");
        connect(network);
        awaitState("WifiConnectedState", 20000);
        final List<EnumConnectionStatus> statuses = collectStatuses();

        // The user accepts the roaming alert, which asks for the login on the connected network.
        EventCenter.getInstance().broadcast(new OMLoginEvent(network));
        long end = System.currentTimeMillis() + 10000;
        while (!statuses.contains(EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(statuses.toString(), statuses.contains(EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED));

        cm.disconnect(network);
        awaitState("IdleState", 15000);
    }

    @Test
    public void eapLoginFailureIsReportedAndEndsTheAttemptInIdle() throws Exception {
        final List<EnumConnectionStatus> statuses = collectStatuses();
        WiFiNetwork network = new WiFiNetwork("CorpNet", "aa:bb:cc:dd:ee:f2", "[WPA2-EAP-CCMP][ESS]", -50, 2412, "EAP");

        awaitState("IdleState", 10000);
        cm.initiateConnection(EnumConnectionMode.USER_CONN, network);
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, EnumConnectionMode.USER_CONN));
        awaitState("ConnectingState", 5000);
        // The OS associates, then the EAP exchange fails.
        cm.getWifiSM().onWifiLinkNotification(new LinkConnectingEvent(network));
        cm.getWifiSM().onWifiLinkNotification(new LinkAuthenticatingEvent(network));
        cm.getWifiSM().onWifiLinkNotification(new LinkAuthenticationFailed(network));

        awaitState("IdleState", 10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statuses.contains(EnumConnectionStatus.LOGIN_FAILED));
    }
}
