package app.connecthotspot;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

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
 * A hotspot that the bundled directory does not list and Themis identifies (HAM-Hbf-Free): the
 * SDK suggests it, and when the phone joins it the GIS authenticator logs in at the captive portal
 * stand-in with the user name that the profile forms, as for the directory's hotspots.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisHotspotTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void joiningAHotspotKnownOnlyToThemisLogsInAtItsPortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");

        ScanResult station = PhoneWifi.network("HAM-Hbf-Free", "02:00:00:00:00:09", "[ESS]", -40);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (int i = 0; i < 3 && wifi.getNetworkSuggestions().isEmpty(); i++) {
            PhoneWifi.scan(app, station, PhoneWifi.network("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -35));
            idleUntil(5000, () -> !wifi.getNetworkSuggestions().isEmpty());
        }
        List<String> suggested = new ArrayList<>();
        for (WifiNetworkSuggestion suggestion : wifi.getNetworkSuggestions())
            suggested.add(suggestion.getSsid().replace("\"", ""));
        assertEquals(List.of("HAM-Hbf-Free"), suggested);

        PhoneWifi.join(app, station);
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(app);
        idleUntil(20000, () -> "WifiConnectedState".equals(cm.getCurrentState().getName()));
        assertEquals("WifiConnectedState", cm.getCurrentState().getName());
    }
}
