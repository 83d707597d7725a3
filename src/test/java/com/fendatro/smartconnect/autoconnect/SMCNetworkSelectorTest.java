package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.R;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.IpassNwRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which scanned network the auto-connect selector picks. The selector is paused, so it chooses
 * without starting a connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SMCNetworkSelectorTest {

    /** A network the directory knows, with an access method that needs no user credentials. */
    private static WiFiNetwork directoryNetwork(String ssid, int rssi) {
        IpassNwRecord record = new IpassNwRecord(ssid, "", "", "DS", "", "Open", "",
                IpassNwRecord.Source.DIRECTORY, 1, "1", "1", "");
        WiFiNetwork network = new WiFiNetwork(ssid, true, "0", record);
        network.mSignalLevel = rssi;
        network.setThemisRankingStatus(100);
        return network;
    }

    @Test
    public void picksTheKnownNetworkWhoseSignalLastedTheDwellTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("sdk-key", context);
        SmcConnectionManager connector = SmcConnectionManager.getInstance(context);
        SMCNetworkSelector selector = new SMCNetworkSelector(context, connector,
                new AutoConnectProcessor(context, connector).new ScreenStateListener());
        selector.pauseAutoConnect();

        WiFiNetwork unknown = new WiFiNetwork("Home", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412, "WPA2");
        WiFiNetwork weak = directoryNetwork("Station", -90);
        WiFiNetwork strong = directoryNetwork("Cafe", -50);
        List<WiFiNetwork> scan = Arrays.asList(unknown, weak, strong);

        // At first sight no network has been seen long enough.
        assertEquals(0, selector.autoConnect(scan, null, false));

        Thread.sleep(context.getResources().getInteger(R.integer.min_ac_dwell) * 1000L + 200);
        assertEquals(-1, selector.autoConnect(scan, null, false));
        // not a network of the service
        assertEquals(100, unknown.getNoConnectReason());
        // never above the minimum signal, so never long enough
        assertEquals(11, weak.getNoConnectReason());
        // the one that passed every check was ranked for the choice
        assertEquals(3, strong.getRank());
    }
}
