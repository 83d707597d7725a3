package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start provisions the SDK from the profile bundled with the app: PROVISION_COMPLETED arrives
 * with success, the profile is installed as the default one, and its directory identifies the
 * service's hotspots by SSID with the authentication method each uses, and no other network.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledProfileTest {

    @Test
    public void startLoadsTheBundledProfileAndItsDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<OMProvisionEvent> events = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, new OMEventReceiver<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
                    events.add(event);
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(1, events.size());
        assertEquals(ProvisionManager.ProvisionResult.SUCCESS, events.get(0).getResult());
        assertEquals(ProvisionManager.BundleState.SUCEEDED, ProvisionManager.getInstance(app).getBundleState());
        // a default bundle: provisioned, not yet activated by a user
        assertEquals(1, ApplicationPrefs.getInstance(app).getAppActivatedState());
        assertEquals("HF-PROFILE", Config.getInstance(app).getProfileID());

        IpassNwRecordList airport = WifiNetworkHelper.getInstance(app).select("TXL-Free", "1");
        assertEquals(1, airport.size());
        assertEquals("HF-WIFI", airport.get(0).getDirectoryId());
        assertEquals("GI", airport.get(0).getAuthMethod());
        assertEquals(1, WifiNetworkHelper.getInstance(app).select("SZG-Station", "1").size());
        assertTrue(WifiNetworkHelper.getInstance(app).select("HomeNet", "1").isEmpty());
    }
}
