package com.sollevel.demeter;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;

import app.connecthotspot.PhoneWifi;
import com.sollevel.cnc.serviceconfig.ServiceConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * A logged-in user's SDK keeps its Demeter records (the heartbeat that the system's job asks for)
 * and uploads them, with the records of the connection, when the phone joins a hotspot and the
 * connection gets online: the SQM server that the service-config names has them all.
 */
@RunWith(RobolectricTestRunner.class)
public class DemeterUploadTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /** The records the stand-in keeps, their payloads unpacked (Base64 of gzip). */
    static List<String> uploadedRecords() throws Exception {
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
        PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");
        assertTrue(idleUntil(30000, () -> !ServiceConfig.getInstance(app).getSqmConnectionQualityUrl().isEmpty()));

        // the system runs the heartbeat job; then the phone joins a hotspot
        Robolectric.buildService(HeartbeatRecordService.class).create().get().onStartJob(null);
        ScanResult txl = PhoneWifi.network("TXL-Free", "02:00:00:00:00:01", "[ESS]", -45);
        PhoneWifi.scan(app, txl);
        PhoneWifi.join(app, txl);

        List<List<String>> uploaded = new ArrayList<>();
        boolean done = idleUntil(30000, () -> {
            try {
                uploaded.add(0, uploadedRecords());
                return uploaded.get(0).stream().anyMatch(r -> r.startsWith("{\"hb\""))
                        && uploaded.get(0).stream().anyMatch(r -> r.startsWith("{\"active\"") && r.contains("\"s\":\"TXL-Free\""));
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(String.valueOf(uploaded.isEmpty() ? null : uploaded.get(0)), done);
    }
}
