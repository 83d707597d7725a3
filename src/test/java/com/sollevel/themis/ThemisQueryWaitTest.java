/*
 * Runs a local HTTP server that serves the Themis access point query path and answers every query
 * with a fixed JSON accept carrying ttml 43200 and empty lists. After log-in, once the service
 * config holds a query URL, the test writes the server's address into the service config
 * preferences. One scan then triggers a query, and the stored time of the next REST query is
 * checked against the time taken before the scan.
 */
package com.sollevel.themis;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.connecthotspot.PhoneWifi;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.data.ApplicationPrefs;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * A Themis server that answers an access point query with a wait of 30 days (43,200 minutes)
 * before the next one: the SDK keeps the time of its next REST query that far ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisQueryWaitTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void aWaitOfThirtyDaysPutsTheNextQueryThirtyDaysAhead() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer themis = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        themis.createContext("/themis/apquery", exchange -> {
            // The request body is drained before the response is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"act\":\"accept\",\"ttml\":43200,\"aps\":[],\"cns\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        themis.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");
            assertTrue(idleUntil(20000, () -> !ServiceConfig.getInstance(app).getKronosRestApQueryUrl().isEmpty()));
            // commit writes synchronously, so the local URL is stored before the scan starts.
            app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit().putString("kronos_rest_ap_url",
                    "http://127.0.0.1:" + themis.getAddress().getPort() + "/themis/apquery").commit();

            // Taken before the scan, so the stored time must be at least this plus 43200 × 60 ×
            // 1000 = 2,592,000,000 ms.
            long queried = System.currentTimeMillis();
            PhoneWifi.scan(app, PhoneWifi.network("TXL-Free", "02:1a:11:00:01:10", "[ESS]", -50));
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
            // Waits up to 60 seconds while the stored value is still 0.
            idleUntil(60000, () -> prefs.getThemisTtml("ThemisRestAPQueryTtml") != 0);
            assertTrue(String.valueOf(prefs.getThemisTtml("ThemisRestAPQueryTtml")),
                    prefs.getThemisTtml("ThemisRestAPQueryTtml") >= queried + 43200L * 60 * 1000);
        } finally {
            // Stopped with no delay, inside finally so the port is released even when an assertion
            // throws.
            themis.stop(0);
        }
    }
}
