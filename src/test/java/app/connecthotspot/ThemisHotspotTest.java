package app.connecthotspot;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.wifi.ScanResult;

import com.sollevel.conn.ConnectionManagerSM;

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
        assertEquals(List.of("HAM-Hbf-Free"), PhoneWifi.scanUntilSuggested(app, station,
                PhoneWifi.network("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -35)));

        PhoneWifi.join(app, station);
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(app);
        idleUntil(20000, () -> "WifiConnectedState".equals(cm.getCurrentState().getName()));
        assertEquals("WifiConnectedState", cm.getCurrentState().getName());
    }
}
