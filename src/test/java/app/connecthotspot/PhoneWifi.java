/*
 * Static helpers that play the phone's side in Robolectric connection tests. logIn runs the app
 * start and a login until the SDK reports a successful activation, then returns the main screen.
 * network and scan publish scan results, and scanUntilSuggested rescans until network suggestions
 * appear. join and leave update WifiInfo, the DHCP data, the active NetworkInfo and the network
 * callbacks, then send the matching platform broadcasts. ConnectHotspotTest calls logIn, scan,
 * join and leave in that order.
 */
package app.connecthotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.cnc.serviceconfig.ServiceConfig;
import de.pelrenor.hotspotflat.AppStartTest;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.login.LoginActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's side of the connection tests, through Robolectric's Wi-Fi and connectivity shadows:
 * scan results, joining a network (the link coming up, the lease, the Wi-Fi network granted to
 * whoever asks for it) and leaving it; and a user's login, which activates the SDK.
 */
public final class PhoneWifi {

    private PhoneWifi() {
    }

    /**
     * Runs queued main-looper tasks every 50 ms until done holds or millis pass, then reports
     * whether done holds. With an always-false condition it simply runs the looper for the whole
     * time, which join uses as a pause.
     */
    public static boolean idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /**
     * The app's start as the phone's process start makes it, with location granted, and a user
     * logging in by e-mail: the main screen opens and its profile refresh activates the SDK against
     * the stand-ins. Returns the main screen.
     */
    public static Activity logIn(Application app, String email, String password) throws Exception {
        AppStartTest.startContentProviders(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        // Waits up to 30 s for an SDK activation URL in the service configuration before the login
        // below starts.
        idleUntil(30000, () -> !ServiceConfig.getInstance(app).getSdkActivationUrl().isEmpty());
        // The list is local to each call, so results from an earlier logIn are not counted. The
        // receiver stays registered after this method returns.
        List<Integer> results = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("result", 0));
            }
        }, new IntentFilter("Activation.result"));
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(app).putExtra("IS_FROM_LOGIN_HELP_EXTRA_KEY", true)).setup().get();
        ((TextView) login.findViewById(R.id.activateFragment_tv_email)).setText(email);
        ((TextView) login.findViewById(R.id.activateFragment_tv_password)).setText(password);
        login.findViewById(R.id.activateFragment_b_activate).performClick();
        idleUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        // Robolectric only records the started intent, so the main screen is built from it here.
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Returns after a success result (1) or after 60 s without one; either way the caller gets
        // the main screen.
        idleUntil(60000, () -> results.contains(1));
        return main;
    }

    public static ScanResult network(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        // 2412 MHz is channel 1 of the 2.4 GHz band. The timestamp is in microseconds, hence the
        // milliseconds times 1000.
        result.frequency = 2412;
        result.timestamp = System.currentTimeMillis() * 1000;
        return result;
    }

    public static void scan(Application app, ScanResult... results) {
        // Replaces the whole scan list, so each call must name everything in range. It then
        // broadcasts that results are available, as the system does after a scan.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(results)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * The phone's scans, up to three, until the SDK has looked the networks up and suggested some:
     * the SSIDs it suggests, in its order.
     */
    public static List<String> scanUntilSuggested(Application app, ScanResult... inRange) throws InterruptedException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // At most three rounds of a scan and a 5 s wait. It stops as soon as any suggestion
        // exists, so an already-suggested state skips scanning altogether.
        for (int i = 0; i < 3 && wifi.getNetworkSuggestions().isEmpty(); i++) {
            scan(app, inRange);
            idleUntil(5000, () -> !wifi.getNetworkSuggestions().isEmpty());
        }
        List<String> suggested = new ArrayList<>();
        for (WifiNetworkSuggestion suggestion : wifi.getNetworkSuggestions())
            suggested.add(suggestion.getSsid().replace("\"", ""));
        return suggested;
    }

    private static void networkState(Application app, NetworkInfo.DetailedState state, String bssid) {
        // The coarse state follows the detailed one: CONNECTED and DISCONNECTED map to themselves,
        // and every other step maps to CONNECTING.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                        : state == NetworkInfo.DetailedState.DISCONNECTED ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTING);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected network becomes the active one; any other state clears it, so
        // NetworkInfo2 then reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(state == NetworkInfo.DetailedState.CONNECTED ? info : null);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
        app.sendBroadcast(intent);
    }

    /** The phone joins the network: it associates, takes a lease and grants the Wi-Fi network. */
    public static void join(Application app, ScanResult network) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network.SSID);
        shadowOf(info).setBSSID(network.BSSID);
        // A non-negative network id marks an associated network; leave sets -1 for none.
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setRssi(network.level);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // the lease: 192.168.1.20 from the gateway 192.168.1.1
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.serverAddress = 0x0101a8c0;
        // The server and the first DNS take the same value as the gateway.
        dhcp.dns1 = 0x0101a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Sends the states in the order of a real association, with half a second of looper time
        // after each, so receivers handle one state before the next.
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[] {NetworkInfo.DetailedState.CONNECTING,
                NetworkInfo.DetailedState.OBTAINING_IPADDR, NetworkInfo.DetailedState.CONNECTED}) {
            networkState(app, state, network.BSSID);
            idleUntil(500, () -> false);
        }
        // The connectivity broadcast follows once the link is CONNECTED, for receivers that listen
        // to it instead of to the Wi-Fi state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tracks the callbacks already answered, so each gets onAvailable once even though the
        // check runs every 50 ms for the full 5 s. Callbacks registered during that time are
        // answered too.
        Set<ConnectivityManager.NetworkCallback> granted = new HashSet<>();
        idleUntil(5000, () -> {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
                if (granted.add(callback))
                    callback.onAvailable(ShadowNetwork.newInstance(100));
            return false;
        });
    }

    /** The phone leaves the network it is on. */
    public static void leave(Application app) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A network id of -1 and a DISCONNECTED supplicant state mean the phone is not associated.
        shadowOf(info).setNetworkId(-1);
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        networkState(app, NetworkInfo.DetailedState.DISCONNECTED, null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback list is copied first, so handlers may unregister while the loop runs. Each
        // gets the same network handle that join granted.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
            callback.onLost(ShadowNetwork.newInstance(100));
        // Unlike join, this does not idle; the caller waits for the effects itself.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
