/*
 * Checks that an auth method set by the connection policy changes the network's own auth method
 * but leaves the directory record as it was. The record is checked in two places: the network's
 * own auth records and the network list store.
 */
package com.sollevel.conn.wlan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.sollevel.data.IpassNwListStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A Wi-Fi network's directory and authentication records as the connection uses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiFiNetworkTest {

    @Test
    public void thePolicyAuthMethodLeavesTheDirectoryRecordAsItWas() {
        Context context = RuntimeEnvironment.getApplication();
        WiFiNetwork network = new WiFiNetwork("Cafe", "aa:bb:cc:dd:ee:f0", "[ESS]", -55, 2412, "Open");
        network.loadDirectoryRecord(context, false);
        // Captured before the override, so the record can later be compared with the directory's
        // original value.
        String directoryMethod = network.getAuthMethod();

        // The connection policy names GIS as the Cafe's auth service (PreAmIonState).
        network.applyPolicyAuthMethod("GIS");
        network.initNetworkFields();

        assertEquals("GIS", network.getAuthMethod());
        // The auth record at index 1 holds the directory network record, and it must still carry
        // the captured method.
        assertEquals(directoryMethod, network.getAuthRecords().get(1).getNwRecord().getAuthMethod());
        assertEquals(directoryMethod, IpassNwListStore.getInstance(context).getNetworkRecord("Cafe", "Open").get(0).getAuthMethod());
    }
}
