package com.fendatro.smartconnect.autoconnect;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.wifi.ScanResult;

import app.connecthotspot.PhoneWifi;
import com.fendatro.smartconnect.controller.ConnectivityCheckService;
import com.sollevel.conn.ConnectionManagerSM;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * Auto-connect for a logged-in user: once the SDK is provisioned, its periodic connectivity check is
 * scheduled and a scan hands the directory's hotspots in range to the phone as suggestions (the
 * SDK's way on Android 10 and later); the phone joins the best of them by itself, and the SDK logs
 * in at the captive portal stand-in without the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void aScanWithDirectoryHotspotsLeadsToALoginWithoutTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneWifi.logIn(app, "jonas.becker@example.com", "jonas-pass-2");

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<String> scheduled = new ArrayList<>();
        for (JobInfo job : jobs.getAllPendingJobs())
            scheduled.add(job.getService().getClassName());
        assertTrue(scheduled.contains(ConnectivityCheckService.class.getName()));

        ScanResult aurum = PhoneWifi.network("HotelAurum", "02:00:00:00:00:02", "[ESS]", -40);
        ScanResult[] inRange = {PhoneWifi.network("TXL-Free", "02:00:00:00:00:01", "[ESS]", -60), aurum,
                PhoneWifi.network("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -35)};
        // the phone's scans: the SDK looks the networks up in its directory on the first
        List<String> suggested = PhoneWifi.scanUntilSuggested(app, inRange);
        assertEquals(List.of("TXL-Free", "HotelAurum"), suggested);

        // the phone joins the suggestion it hears best
        ScanResult best = null;
        for (ScanResult result : inRange)
            if (suggested.contains(result.SSID) && (best == null || result.level > best.level))
                best = result;
        assertEquals(aurum, best);
        PhoneWifi.join(app, best);
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(app);
        idleUntil(20000, () -> "WifiConnectedState".equals(cm.getCurrentState().getName()));
        assertEquals("WifiConnectedState", cm.getCurrentState().getName());
        assertEquals("HotelAurum", ((WifiNetworkInfo) SmcConnectionManager.getInstance(app).getActiveNetwork()).getSsid());
    }
}
