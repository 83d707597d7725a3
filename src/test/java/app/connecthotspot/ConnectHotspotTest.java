package app.connecthotspot;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.ViewIds;
import com.sollevel.conn.ConnectionManagerSM;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRule;

/**
 * Connecting to a hotspot as a user does: the in-range list shows the scanned networks that the
 * bundled directory names; the connect button hands the connect to the system's Wi-Fi panel (the
 * SDK's level is Android 10 and later); when the phone joins the network, the connection manager
 * finds the captive portal stand-in, the GIS authenticator logs in there with the activated user's
 * credentials and the screen shows the network; leaving the network ends the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectHotspotTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private static String state(Application app) {
        return ConnectionManagerSM.getInstance(app).getCurrentState().getName();
    }

    @Test
    public void directoryHotspotsAreListedAndJoiningOneLogsInAtItsPortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");

        ScanResult txl = PhoneWifi.network("TXL-Free", "02:00:00:00:00:01", "[ESS]", -45);
        PhoneWifi.scan(app, txl, PhoneWifi.network("HotelAurum", "02:00:00:00:00:02", "[ESS]", -60),
                PhoneWifi.network("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -50));
        RecyclerView list = activity.findViewById(ViewIds.bottom_sheet_hotspots_rv);
        idleUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) list.getLayoutManager().findViewByPosition(i).findViewById(ViewIds.range_wifi_name)).getText().toString().trim());
        assertEquals(List.of("TXL-Free", "HotelAurum"), names);
        assertEquals("2 Hotspots in Reichweite", ((TextView) activity.findViewById(ViewIds.currentWifi_boldText)).getText().toString());

        list.getLayoutManager().findViewByPosition(0).findViewById(ViewIds.range_wifi_connect_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ViewIds.okBtn).performClick();
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());

        PhoneWifi.join(app, txl);
        idleUntil(20000, () -> "WifiConnectedState".equals(state(app)));
        assertEquals("WifiConnectedState", state(app));
        idleUntil(2000, () -> false);
        assertEquals("TXL-Free", ((TextView) activity.findViewById(ViewIds.currentWifi_regularText)).getText().toString());

        PhoneWifi.leave(app);
        idleUntil(10000, () -> "IdleState".equals(state(app)));
        assertEquals("IdleState", state(app));
    }
}
