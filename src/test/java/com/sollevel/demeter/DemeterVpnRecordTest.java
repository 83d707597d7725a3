/*
 * Initializes the event bus and DemeterManager, then broadcasts a VPN start event carrying the
 * host and an end event built from three numbers and a flag. DemeterPrefs is polled while the main
 * looper is idled, for up to 10 seconds, so a record written later than the broadcast is still
 * found. The single stored record's JSON is expected to hold the host under key h.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fendatro.smartconnect.autoconnect.vpn.VpnInfo;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.util.AppParams;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A VPN session that starts and ends leaves one VPN record, named by the VPN's host, among the
 * records Demeter keeps for upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DemeterVpnRecordTest {

    @Test
    public void vpnSessionLeavesARecordWithItsHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppParams.setcontext(app);
        EventCenter.getInstance().initialize(app);
        DemeterManager.getInstance(app).initialize(true);

        // The start event carries the VpnInfo with the host, while the end event below has no host
        // of its own, so the record's host has to come from the start.
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(new VpnInfo("vpn.example.com"), true, null));
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(120.0, 4096.0, 1024.0, true));

        List<VpnRecord> records = DemeterPrefs.getVpnRecords(app);
        long end = System.currentTimeMillis() + 10000;
        // No record kept reads as null.
        while (records == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            records = DemeterPrefs.getVpnRecords(app);
        }
        // The null check makes a timeout fail here with a count of 0 rather than with a
        // NullPointerException.
        assertEquals(1, records == null ? 0 : records.size());
        assertEquals("vpn.example.com", records.get(0).getJSONObject().getString("h"));
    }
}
