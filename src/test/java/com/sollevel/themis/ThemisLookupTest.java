package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.fendatro.smartconnect.activation.ActivationController;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.update.ProvisionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * An activated SDK on mobile data identifies scanned networks through Themis: the service's open
 * hotspots with the captive portal's access type, a secured network under a hotspot's name as a
 * false positive, an unknown network not at all; the first look-up also starts the key exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisLookupTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private static ScanResult scanResult(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -55;
        result.frequency = 2412;
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    @Test
    public void scannedServiceHotspotsAreIdentifiedByThemis() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> ProvisionManager.getInstance(app).getBundleState() == ProvisionManager.BundleState.SUCEEDED);
        // the SDK's activation, as the app starts it after the user's login
        new ActivationController(new ActivationConfig("anna.weber", "anna-pass-1", "example.com")).activate(new ActivationController.ActivationListener() {
            public void onPostProgress() {
            }

            public void onFail(int code, String errorMessage) {
            }

            public void onSuccess() {
            }
        });
        assertTrue(idleUntil(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2 && !ServiceConfig.getInstance(app).getKronosRestApQueryUrl().isEmpty()));

        List<ScanResult> scan = new ArrayList<>();
        scan.add(scanResult("TXL-Free", "02:1a:11:00:01:10", "[ESS]"));
        scan.add(scanResult("HotelAurum", "02:1a:11:00:02:20", "[ESS]"));
        scan.add(scanResult("Nachbar", "3c:7d:22:00:03:30", "[WPA2-PSK-CCMP][ESS]"));
        scan.add(scanResult("CafeLinde", "4e:5f:33:00:04:40", "[WPA2-PSK-CCMP][ESS]"));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(scan);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        Map<String, WiFiNetwork> networks = new HashMap<>();
        idleUntil(() -> {
            for (WiFiNetwork network : NetworkService.getInstance(app).getNetworkCollection().getAllNetworks())
                networks.put(network.getSSID(), network);
            return networks.size() == 4 && networks.get("HotelAurum").getThemisDataSource() != null;
        });
        for (String ssid : new String[] {"TXL-Free", "HotelAurum"}) {
            assertEquals(ssid, ThemisAPResponse.Source.REST, networks.get(ssid).getThemisDataSource());
            assertEquals(ssid, "GI", networks.get(ssid).getThemisNetworksResponse().get(0).mType);
            assertTrue(ssid, networks.get(ssid).isIpassIdentifiedNetwork());
        }
        assertTrue(networks.get("CafeLinde").isThemisFalsePositiveNetwork());
        assertFalse(networks.get("CafeLinde").isIpassIdentifiedNetwork());
        assertNull(networks.get("Nachbar").getThemisDataSource());
        assertFalse(networks.get("Nachbar").isIpassIdentifiedNetwork());

        idleUntil(() -> ApplicationPrefs.getInstance(app).getThemisKey() != null);
        assertNotNull(ApplicationPrefs.getInstance(app).getThemisKey().get_uuid());
    }
}
