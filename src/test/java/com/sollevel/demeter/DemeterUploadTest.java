package com.sollevel.demeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.fendatro.smartconnect.activation.ActivationController;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.update.ProvisionManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;

/**
 * An activated SDK keeps its Demeter records (the heartbeat the system's job asks for) and uploads
 * them, with the records of the connection, when a connection reaches the internet: the SQM
 * server of the service-config has them all.
 */
@RunWith(RobolectricTestRunner.class)
public class DemeterUploadTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The records the stand-in keeps, their payloads unpacked (Base64 of gzip). */
    private static List<String> uploadedRecords() throws Exception {
        String list;
        try (InputStream in = new URL("http://127.0.0.1:8080/telemetry/sqm/connectionquality").openConnection(Proxy.NO_PROXY).getInputStream()) {
            list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> records = new ArrayList<>();
        Matcher payload = Pattern.compile("<payload[^>]*>([^<]*)</payload>").matcher(list);
        while (payload.find()) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(payload.group(1))))) {
                records.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return records;
    }

    @Test
    public void heartbeatAndConnectionRecordsAreUploadedWhenOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the internet: every plain HTTP request away from this machine gets the AmIOn answer
        HttpServer internet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        internet.createContext("/", exchange -> {
            byte[] body = ("<html>" + Config.getInstance(app).getAmIOnList().get(0).getResponse() + "</html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        internet.start();
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, internet.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        idleUntil(() -> ProvisionManager.getInstance(app).getBundleState() == ProvisionManager.BundleState.SUCEEDED);
        new ActivationController(new ActivationConfig("anna.weber", "anna-pass-1", "example.com")).activate(new ActivationController.ActivationListener() {
            public void onPostProgress() {
            }

            public void onFail(int code, String errorMessage) {
            }

            public void onSuccess() {
            }
        });
        assertTrue(idleUntil(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2
                && !ServiceConfig.getInstance(app).getSqmConnectionQualityUrl().isEmpty()));

        // the system runs the heartbeat job
        Robolectric.buildService(HeartbeatRecordService.class).create().get().onStartJob(null);

        // the phone joins HomeNet, which reaches the internet
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        ReflectionHelpers.setField(shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)), "dhcpInfo", dhcp);
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(app);
        WiFiNetwork network = new WiFiNetwork("HomeNet", "aa:bb:cc:dd:ee:f0", "[ESS]", -50, 2412, "Open");
        idleUntil(() -> "IdleState".equals(cm.getCurrentState().getName()));
        cm.initiateConnection(EnumConnectionMode.USER_CONN, network);
        idleUntil(() -> "LinkInitiatedState".equals(cm.getWifiSM().getCurrentState().getName()));
        cm.getWifiSM().onWifiLinkNotification(new LinkConnectingEvent(network));
        cm.getWifiSM().onWifiLinkNotification(new ObtainIPAddrEvent(network));
        cm.getWifiSM().onWifiLinkNotification(new LinkConnectedEvent(network));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        idleUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty() && !"ConnectingState".equals(cm.getCurrentState().getName())
                && !"IPAcquiredState".equals(cm.getCurrentState().getName()));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
            callback.onAvailable(ShadowNetwork.newInstance(100));

        List<List<String>> uploaded = new ArrayList<>();
        boolean done = idleUntil(() -> {
            try {
                uploaded.add(0, uploadedRecords());
                return uploaded.get(0).stream().anyMatch(r -> r.startsWith("{\"hb\""))
                        && uploaded.get(0).stream().anyMatch(r -> r.startsWith("{\"active\"") && r.contains("\"s\":\"HomeNet\""));
            } catch (Exception e) {
                return false;
            }
        });
        ProxySelector.setDefault(saved);
        internet.stop(0);
        assertTrue(String.valueOf(uploaded.isEmpty() ? null : uploaded.get(0)), done);
    }
}
