package com.sollevel.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.jsonlog.JsonLogManager;
import com.sollevel.util.AppParams;
import com.sollevel.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;

/**
 * A hello that the command-and-control server refuses has the SDK's logs collected and uploaded
 * over Wi-Fi: a ticket from the log service that ServerConfig names, then the zip to the ticket's
 * upload address; the ticket describes the failure with its HTTP status and the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FailedHelloLogUploadTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private static JsonArray uploads() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/telemetry/logcollector").openConnection(Proxy.NO_PROXY).getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    /** The SDK as its start makes it, on a phone on Wi-Fi with room on its storage. */
    static Application startOnWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppParams.setcontext(app);
        Log.createInstance(app, false);
        EventCenter.getInstance().initialize(app);
        // what the SDK's start makes, before any profile is provisioned
        ConnectionManagerSM.getInstance(app);
        new JsonLogManager(app);
        // the phone: on Wi-Fi, with room on its storage
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        ReflectionHelpers.callInstanceMethod(wifi, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.1.20")));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200_000, 100_000, 100_000);
        return app;
    }

    /** Has the SDK upload its logs for a refused hello; what the log server then holds. */
    static JsonArray uploadLogsOfRefusedHello(Application app) throws Exception {
        // what the mediator does with a hello answered 503
        new CncLogUploadHandler(app).uploadLogs("REQUEST_FAILED", "<h1>503 Service Unavailable</h1>", "unactive", "503");

        JsonArray uploads = new JsonArray();
        for (long end = System.currentTimeMillis() + 20000; uploads.size() == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            uploads = uploads();
        }
        return uploads;
    }

    @Test
    public void refusedHelloHasItsLogsUploaded() throws Exception {
        JsonArray uploads = uploadLogsOfRefusedHello(startOnWifi());
        assertEquals(1, uploads.size());
        JsonObject upload = uploads.get(0).getAsJsonObject();
        JsonObject cnc = upload.getAsJsonObject("request").getAsJsonObject("issue").getAsJsonObject("cnc");
        assertEquals("REQUEST_FAILED", cnc.get("type").getAsString());
        assertEquals("503", cnc.get("httpStatusCode").getAsString());
        assertEquals("<h1>503 Service Unavailable</h1>", cnc.get("reason").getAsString());
        assertTrue(upload.get("entries").toString(), upload.get("entries").toString().contains("cnc/smartlog1.json"));
    }
}
