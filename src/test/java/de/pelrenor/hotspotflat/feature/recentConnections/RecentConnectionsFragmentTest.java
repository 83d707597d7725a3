/*
 * Simulates a logged-in phone joining hotspots one after another and checks that the usage
 * screen's recent-connections list shows each connect, newest first. join fakes the Wi-Fi info,
 * the DHCP lease, sticky broadcasts and network callbacks in the order a join produces them. It
 * then waits on a listener registered with the SDK's connection manager, which fills connects and
 * onWifi. The test starts UsageService by hand, joins four times, then opens the list and reads
 * each row's name.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.connecthotspot.PhoneWifi;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.usage.UsageService;
import standin.StandInRule;

/**
 * The recent-connections page of the usage screen: a logged-in user's phone joins hotspots, the SDK
 * logs in at their portal (the stand-in) and reports each connect, and UsageService records the
 * network when Wi-Fi then becomes the phone's default network.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentConnectionsFragmentTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /**
     * A copy-on-write list, because the SDK's listener can add to it from another thread while
     * idleUntil reads its size.
     */
    private final List<String> connects = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the wait after a disconnect sees the listener's latest value.
     */
    private volatile boolean onWifi;
    /**
     * Counts joins. It is the WifiInfo network id and, offset by 100, the id of the Network given
     * to callbacks, so onLost names the network that onAvailable granted.
     */
    private int networkId;

    private static NetworkInfo network(int type, NetworkInfo.DetailedState state) {
        // The coarse state follows the detailed one. CONNECTED and DISCONNECTED map to themselves,
        // and every other detailed state, such as OBTAINING_IPADDR, maps to CONNECTING.
        return ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED
                ? NetworkInfo.State.CONNECTED : state == NetworkInfo.DetailedState.DISCONNECTED
                ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTING);
    }

    private static void send(Application app, String action, String extra, NetworkInfo info) {
        // Sticky, so a receiver registered later still gets the last state of this action.
        app.sendStickyBroadcast(new Intent(action).putExtra(extra, info));
    }

    /**
     * The phone leaves the network it is on, mobile being the default network again, and joins
     * ssid: the link comes up with a lease and the Wi-Fi network is granted to whoever asks for it.
     * Once the SDK has logged in there, Wi-Fi passes the phone's check and becomes the default.
     */
    private void join(Application app, String ssid, String bssid) throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Any earlier join leaves networkId above 0, so from the second join on, the phone first
        // drops the current network.
        if (networkId > 0) {
            shadowOf(info).setNetworkId(-1);
            shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
            shadowOf(wifi).setConnectionInfo(info);
            send(app, WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.EXTRA_NETWORK_INFO,
                    network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED));
            // Callbacks are iterated over a copy, so one that unregisters while handling onLost
            // does not break the loop.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
                callback.onLost(ShadowNetwork.newInstance(100 + networkId));
            NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
            shadowOf(connectivity).setActiveNetworkInfo(mobile);
            send(app, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.EXTRA_NETWORK_INFO, mobile);
            // Waits up to 20 seconds for the listener to report the phone off Wi-Fi before the
            // next network is joined.
            PhoneWifi.idleUntil(20000, () -> !onWifi);
            // A fresh WifiInfo for the new network, so no field of the dropped one carries over.
            info = ShadowWifiInfo.newInstance();
        }
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(++networkId);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The lease gives the link an address, a gateway and a DNS server.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The states are broadcast in join order: connecting, obtaining an address, connected.
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[] {NetworkInfo.DetailedState.CONNECTING,
                NetworkInfo.DetailedState.OBTAINING_IPADDR, NetworkInfo.DetailedState.CONNECTED})
            send(app, WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.EXTRA_NETWORK_INFO,
                    network(ConnectivityManager.TYPE_WIFI, state));
        // Connects counted before this join. The wait below ends once the listener has added at
        // least one more.
        int before = connects.size();
        Set<ConnectivityManager.NetworkCallback> granted = new HashSet<>();
        // Each poll gives the network to callbacks registered since the last poll, and the set
        // keeps any callback from getting onAvailable twice. The limit is 60 seconds.
        PhoneWifi.idleUntil(60000, () -> {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
                if (granted.add(callback))
                    callback.onAvailable(ShadowNetwork.newInstance(100 + networkId));
            return connects.size() > before;
        });
        // Wi-Fi is made the active network only after the connect was reported, then announced by
        // a connectivity broadcast, and the idle runs the receivers.
        NetworkInfo wifiNetwork = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifiNetwork);
        send(app, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.EXTRA_NETWORK_INFO, wifiNetwork);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recentConnectionsPageListsEachConnectNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");
        // the main screen starts the service; the system runs it
        Intent usage = shadowOf(app).getNextStartedService();
        assertEquals(UsageService.class.getName(), usage.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the service's start command once.
        Robolectric.buildService(UsageService.class, usage).create().startCommand(0, 1);
        // the SDK's connects as its listeners get them, after UsageService's
        SolleVel.getConnectionManager().registerConnectionListener((connected, network) -> {
            onWifi = connected && network instanceof WifiNetworkInfo;
            if (onWifi)
                connects.add(((WifiNetworkInfo) network).getSsid());
        });
        // TXL-Free is joined twice with the same BSSID, and both connects are counted.
        join(app, "TXL-Free", "02:00:00:00:00:01");
        join(app, "HotelAurum", "02:00:00:00:00:02");
        join(app, "TXL-Free", "02:00:00:00:00:01");
        join(app, "CafeLinde", "02:00:00:00:00:04");
        assertEquals(List.of("TXL-Free", "HotelAurum", "TXL-Free", "CafeLinde"), connects);

        shadowOf(main).clickMenuItem(R.id.usage_meter);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        ((ViewPager) screen.findViewById(R.id.usage_view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recent_rv);
        List<String> names = new ArrayList<>();
        // the user scrolls down the list
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            // Scrolling row by row makes the RecyclerView lay each one out, since
            // findViewByPosition finds only rows that are laid out.
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            View entry = list.getLayoutManager().findViewByPosition(row);
            names.add(((TextView) entry.findViewById(R.id.conn_name)).getText().toString());
        }
        // Newest first is the reverse of the join order, and the repeated TXL-Free keeps both of
        // its rows.
        assertEquals(List.of("CafeLinde", "TXL-Free", "HotelAurum", "TXL-Free"), names);
    }
}
