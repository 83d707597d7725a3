/*
 * Gives the Robolectric telephony service one registered LTE cell and its signal, logs in, and
 * waits until the service-config names the SQM upload URL. The heartbeat job then runs once, the
 * test waits until a telephony listener has been registered, pushes a signal strength update, and
 * runs the job a second time. Joining a hotspot lets the records reach the server. Every uploaded
 * heartbeat must name the LTE cell, so the heartbeat taken after the signal update is checked as
 * well as the first.
 */
package com.sollevel.demeter;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import app.connecthotspot.PhoneWifi;
import com.sollevel.cnc.serviceconfig.ServiceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import standin.StandInRule;

/**
 * A phone registered on an LTE cell: each Demeter heartbeat carries the cell, also once the phone
 * has reported its signal strength to the SDK, and the SQM server that the service-config names
 * gets them when the phone joins a hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class LteHeartbeatUploadTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /** The heartbeat records the stand-in keeps. */
    private static List<String> uploadedHeartbeats() throws Exception {
        // Heartbeats are told apart from the other uploaded records by their JSON opening with the
        // hb key.
        return DemeterUploadTest.uploadedRecords().stream().filter(r -> r.startsWith("{\"hb\"")).collect(Collectors.toList());
    }

    @Test
    public void heartbeatsCarryTheLteCellAfterTheSignalStrengthIsKnown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The operator code is the cell's MCC 262 followed by its MNC 01, matching the cell
        // identity set below.
        shadowOf(telephony).setSimOperator("26201");
        // The same signal object goes into the cell info here and into the signal strength update
        // later, so both report the same values.
        CellSignalStrengthLte signal = CellSignalStrengthLteBuilder.newBuilder()
                .setRssi(-63).setRsrp(-95).setRsrq(-10).setRssnr(12).build();
        shadowOf(telephony).setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01")
                        .setCi(1234567).setPci(101).setTac(4711).build())
                .setCellSignalStrength(signal).build()));
        PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");
        // Without the SQM URL from the service-config there is nowhere to upload, so the test
        // waits for it first.
        assertTrue(idleUntil(30000, () -> !ServiceConfig.getInstance(app).getSqmConnectionQualityUrl().isEmpty()));

        // the system runs the heartbeat job; the phone then reports its signal strength, and the
        // job runs again
        HeartbeatRecordService heartbeat = Robolectric.buildService(HeartbeatRecordService.class).create().get();
        heartbeat.onStartJob(null);
        // The update below reaches the SDK through the listener registered during the first job
        // run, so the test waits for that listener before sending it.
        assertTrue(idleUntil(30000, () -> shadowOf(telephony).getListener() != null));
        List<CellSignalStrength> signals = List.of(signal);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(signals).build());
        heartbeat.onStartJob(null);

        ScanResult txl = PhoneWifi.network("TXL-Free", "02:00:00:00:00:01", "[ESS]", -45);
        PhoneWifi.scan(app, txl);
        PhoneWifi.join(app, txl);

        List<List<String>> uploaded = new ArrayList<>();
        // Uploads are polled for up to 60 seconds. Each poll's result goes in at index 0, so
        // uploaded.get(0) is always the latest, and an exception during a poll only counts as not
        // done yet.
        assertTrue(idleUntil(60000, () -> {
            try {
                uploaded.add(0, uploadedHeartbeats());
                // At least two heartbeats are expected, one from each job run.
                return uploaded.get(0).size() >= 2;
            } catch (Exception e) {
                return false;
            }
        }));
        // Every heartbeat is checked, so one that lost the cell after the signal update fails too;
        // ci 1234567 is the cell id set above.
        for (String hb : uploaded.get(0))
            assertTrue(hb, hb.contains("\"lte\"") && hb.contains("\"ci\":1234567"));
    }
}
