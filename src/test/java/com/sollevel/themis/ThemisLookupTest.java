package com.sollevel.themis;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connecthotspot.PhoneWifi;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.networksvc.NetworkService;

import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * A logged-in user's SDK, the phone on mobile data, identifies scanned networks through Themis:
 * the service's open hotspots with the captive portal's access type, a secured network under a
 * hotspot's name as a false positive, an unknown network not at all; the first look-up also starts
 * the key exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisLookupTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void scannedServiceHotspotsAreIdentifiedByThemis() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");
        assertTrue(idleUntil(20000, () -> !ServiceConfig.getInstance(app).getKronosRestApQueryUrl().isEmpty()));

        PhoneWifi.scan(app, PhoneWifi.network("TXL-Free", "02:1a:11:00:01:10", "[ESS]", -50),
                PhoneWifi.network("HotelAurum", "02:1a:11:00:02:20", "[ESS]", -55),
                PhoneWifi.network("Nachbar", "3c:7d:22:00:03:30", "[WPA2-PSK-CCMP][ESS]", -60),
                PhoneWifi.network("CafeLinde", "4e:5f:33:00:04:40", "[WPA2-PSK-CCMP][ESS]", -65));

        Map<String, WiFiNetwork> networks = new HashMap<>();
        // The answer is applied network by network: wait until each network it names has it.
        idleUntil(60000, () -> {
            for (WiFiNetwork network : NetworkService.getInstance(app).getNetworkCollection().getAllNetworks())
                networks.put(network.getSSID(), network);
            if (networks.size() != 4)
                return false;
            for (String ssid : new String[] {"TXL-Free", "HotelAurum", "CafeLinde"})
                if (networks.get(ssid).getThemisDataSource() == null)
                    return false;
            return true;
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

        idleUntil(20000, () -> ApplicationPrefs.getInstance(app).getThemisKey() != null);
        assertNotNull(ApplicationPrefs.getInstance(app).getThemisKey().get_uuid());
    }
}
