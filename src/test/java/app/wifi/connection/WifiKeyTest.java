/*
 * Attaches an injected ConnectHotspotFragment to a FragmentActivity and sends the SDK's Wi-Fi
 * state machine a WifiKeyRequiredEvent for a WPA2 network. It waits for the AlertDialog titled
 * with that SSID, types a key and presses the positive button. Last, it reads the application's
 * connectionManager field by reflection and checks that its selected network carries both the SSID
 * and the key.
 */
package app.wifi.connection;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.connecthotspot.ConnectHotspotFragment;
import app.resource.ViewIds;
import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import de.pelrenor.hotspotflat.IPassApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Wi-Fi key dialog: when the SDK asks for the key of a secured network (its Wi-Fi manager
 * finds none, and reports it to the connection manager's link state machine), the in-range screen
 * asks the user, and the key typed reaches the network that the SDK asked about.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiKeyTest {

    /**
     * Polls through idleUntil for up to 5000 ms for a showing AlertDialog whose title equals the
     * SSID. The one-element array is a holder the lambda can write to, since the locals it
     * captures must be effectively final.
     */
    private static AlertDialog keyDialog(String ssid) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        idleUntil(5000, () -> {
            // Every recorded dialog is scanned on each poll and the last match wins. A dialog no
            // longer showing is skipped, so one dismissed earlier does not count.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && ssid.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void theKeyTypedReachesTheNetworkTheSdkAskedAbout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConnectHotspotFragment fragment = new ConnectHotspotFragment();
        ((IPassApplication) app).getApplicationComponent().inject(fragment);
        // commitNow attaches the fragment synchronously, so it is in place before the event is
        // sent.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WiFiNetwork homeNet = new WiFiNetwork("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -50, 2412, "WPA2");
        ConnectionManagerSM.getInstance(app).getWifiSM().onWifiLinkNotification(new WifiKeyRequiredEvent(homeNet));
        AlertDialog dialog = keyDialog("HomeNet");
        ((EditText) dialog.findViewById(ViewIds.WiFiKeyID)).setText("home-key-123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this idles the looper for the whole 500 ms and lets the
        // work queued by the click run before the checks.
        idleUntil(500, () -> false);

        assertFalse(dialog.isShowing());
        // Both field names are looked up by reflection, so renaming connectionManager or
        // selectedNetwork breaks this at run time, not at compile time.
        WifiNetworkInfo keyed = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "connectionManager"), "selectedNetwork");
        assertEquals("HomeNet", keyed.getSsid());
        assertEquals("home-key-123", keyed.getWifiKey());
    }
}
