/*
 * Wraps the smart connect SDK's connection manager around one injected Android context. init()
 * starts the SDK and keeps its manager, prepareNetworks() stores the view, list updater and key
 * listener and draws the current state, and setConnectionListeners() registers four inner
 * listeners. Status callbacks cache the latest status, network and mode, which updateStatus(),
 * handleWifiEvents() and handleMobileEvents() later turn into view calls. Connect, key and
 * disconnect calls all act on selectedNetwork, set by the user's pick or by an SDK key request.
 * init() must run first, since several methods use smcConnManager without a null check.
 */
package app.wifi.connection;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import app.core.R;
import app.wifi.strings.Localization;
import app.wifi.strings.WifiStrings;
import ui.wifi.WifiKeyListener;
import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.autoconnect.ActiveNetwork;
import com.fendatro.smartconnect.autoconnect.CellularNetwork;
import com.fendatro.smartconnect.autoconnect.ConnectionStatus;
import com.fendatro.smartconnect.autoconnect.NetworkSnapshot;
import com.fendatro.smartconnect.autoconnect.SmcConnectionManager;
import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.weldezo.utils.WifiUtils.codeToStatus;
import static com.weldezo.utils.WifiUtils.getConnectionModeString;
import static com.weldezo.utils.WifiUtils.getErrorString;
import static com.weldezo.utils.WifiUtils.isIPass;

/**
 * Singleton scope means every holder of this object shares the cached status fields and
 * selectedNetwork.
 */
@Singleton
public class ConnectionManager {

    /**
     * Static so the static WifiStateListener can log under the same tag as the rest of the class.
     */
    private static final String TAG = "a";

    // Connection status codes reported by the smart connect SDK
    private static final int CONNECTING = 101;

    /**
     * Treated the same as CONNECTING when the UI summary text is chosen.
     */
    private static final int VALIDATING_IPASS_LOGIN = 103;

    private static final int CONNECTED = 111;

    private static final int OFFLINE = 112;

    /**
     * handleWifiStatus() answers this code by opening key input with the retry flag false.
     */
    private static final int WIFI_SECURITY_IPASS_KEY = 113;

    /**
     * Same key input as WIFI_SECURITY_IPASS_KEY, but with the retry flag true and no state text
     * change.
     */
    private static final int WIFI_SECURITY_INVALID_IPASS_KEY = 114;

    private static final int DISCONNECTING = 123;

    /**
     * Fully qualified because this class has the same simple name; stays null until init()
     * succeeds.
     */
    private com.fendatro.smartconnect.autoconnect.ConnectionManager smcConnManager;

    private NetworkListUpdater listUpdater;

    private WifiKeyListener wifiKeyListener;

    /**
     * currentNetwork, connectionStatus and connectionMode hold the last values from
     * onConnectionStatusChanged() and are replayed later by updateStatus() and the handle*Events()
     * methods.
     */
    private ActiveNetwork currentNetwork;

    private int connectionStatus;

    private int connectionMode;

    /**
     * Target of connect(), disconnect() and applyWifiKey(); it stays null until a network is
     * picked or the SDK asks for a key.
     */
    private WifiNetworkInfo selectedNetwork;

    private ConnectionView view;

    private static final WifiStrings strings = Localization.getInstance();

    private NetworksListener networksListener;

    private WifiStateListener wifiStateListener;

    private SignalLevelListener signalLevelListener;

    private ConnectionStatusListener connectionStatusListener;

    private final Context context;

    /**
     * Last Wi-Fi network seen; a cellular callback leaves it unchanged, and only prepareNetworks()
     * sets it back to null.
     */
    private WifiNetworkInfo activeNetwork = null;

    @Inject
    public ConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * Keeps input order and wraps only networks whose SSID passes isIPass(); an empty input gives
     * an empty list.
     */
    private List<NetworkHolder> filterIpassNetworks(final List<WifiNetworkInfo> list) {
        final List<NetworkHolder> ipassList = new ArrayList<>();
        for (WifiNetworkInfo wi : list) {
            if (isIPass(wi.getSsid())) {
                ipassList.add(new NetworkHolder(wi));
            }
        }
        return ipassList;
    }

    /**
     * Casts every snapshot entry to WifiNetworkInfo and writes one "SSID; AccessType: x" line per
     * network, each ending in CRLF.
     */
    private void logScannedNetworks(NetworkSnapshot snapshot) {
        StringBuilder log = new StringBuilder();
        WifiNetworkInfo netInfo;
        for (ActiveNetwork networkInfo : snapshot.getNetworkList()) {
            netInfo = (WifiNetworkInfo) networkInfo;
            log.append(netInfo.getSsid()).append("; AccessType: ");
            log.append(netInfo.getAccessType()).append("\r\n");
        }
        HyperLog.i(TAG, "Scanned Networks :" + log.toString());
    }

    /**
     * Ignores the snapshot and availability state and only signals listUpdater, so
     * prepareNetworks() must have set it before the SDK reports networks.
     */
    private class NetworksListener implements SmcConnectionManager.NetworksListener {

        @Override
        public void onNetworksAvailable(NetworkSnapshot networkSnapshot, int availabilityState) {
            listUpdater.shouldUpdateNetworkList();
        }

    }

    /**
     * A null or empty key is ignored, with no connect attempt. selectedNetwork must already be set
     * by connectOrRequestKeyInput() or by a key request of the SDK.
     */
    public void updateNetworkKeyAndConnect(String key) {
        if (!TextUtils.isEmpty(key)) {
            // The key is written to the network and handed to the SDK before connect(), so the
            // attempt uses the new key.
            applyWifiKey(key);
            connect();
        }
    }

    /**
     * Before any status callback the cached network is null, so this ends in
     * updateConnectionStateUi(false, false).
     */
    public void updateStatus() {
        updateConnectionUi(connectionStatus, currentNetwork, connectionMode);
    }

    /**
     * Static because it touches no instance state; radio changes are only logged.
     */
    private static class WifiStateListener implements SmcConnectionManager.WifiStateListener {
        @Override
        public void onWiFiRadioStateChanged(int wiFiRadioState) {
            HyperLog.i(TAG, "WiFiRadioStateChanged : " + wiFiRadioState);
        }
    }

    /**
     * Sends the SDK level straight to the view, so the view must be set before registration fires
     * callbacks.
     */
    private class SignalLevelListener implements SmcConnectionManager.SignalLevelListener {
        @Override
        public void onSignalLevelChanged(int level) {
            view.updateConnectionSignalStrengthUi(level);
        }
    }

    private class ConnectionStatusListener implements SmcConnectionManager.ConnectionStatusListener {

        @Override
        public void onConnectionStatusChanged(int connectionStatus, int errorStatus, ActiveNetwork networkInfo, int connectionMode, int availabilityState, Object extraInfo) {
            // ConnectionManager.this is needed because the callback parameters shadow these
            // fields.
            ConnectionManager.this.connectionStatus = connectionStatus;
            currentNetwork = networkInfo;
            ConnectionManager.this.connectionMode = connectionMode;
            final StringBuilder sb = new StringBuilder();

            // instanceof is false for null, so a callback with no network only updates the cached
            // fields and logs.
            if (currentNetwork instanceof WifiNetworkInfo) {
                final WifiNetworkInfo network = (WifiNetworkInfo) currentNetwork;
                if (context != null) {
                    sb.append(network.getSsid()).append(" : ").append(codeToStatus(network.getConnectionStatus()));
                }
                activeNetwork = (WifiNetworkInfo) currentNetwork;
                view.shouldUpdateWifiConnectionState();
            } else if (currentNetwork instanceof CellularNetwork) {
                final CellularNetwork cellularNetwork = (CellularNetwork) currentNetwork;
                sb.append(cellularNetwork.getNetworkTypeStr()).append(" : ").append(cellularNetwork.getCellId());
                view.shouldUpdateMobileConnectionState();
            }
            // A Wi-Fi log line reads like "Home : s -> ConnectionStatusCode:111 : s; Error:e; m".
            if (context != null) {
                sb.append(" -> ").
                        append("ConnectionStatusCode:").append(connectionStatus).append(" : ").append(codeToStatus(connectionStatus)).
                        append("; Error:").append(getErrorString(errorStatus)).append("; ").
                        append(getConnectionModeString(ConnectionManager.this.connectionMode));
            }
            HyperLog.i(TAG, "ConnectionStatusChanged:" + sb.toString());
        }
    }

    /**
     * Returns default_network_name when Wi-Fi is off, no connection info exists, or the supplicant
     * is neither CONNECTED nor OBTAINING_IPADDR.
     */
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = context.getString(R.string.default_network_name);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    // Android returns the SSID in quotes, so "\"Home\"" becomes "Home"; a name
                    // that contains "unknown" falls back to the default.
                    ssid = wifiInfo.getSSID().replace("\"", "");
                    if (ssid.contains("unknown")) {
                        ssid = context.getString(R.string.default_network_name);
                    }
                    return ssid;
                }
            }
        }
        return ssid;
    }

    /**
     * Only CONNECTED and OFFLINE change the name label; other codes are only logged, and a null
     * network throws in the log line.
     */
    private void handleMobileStatus(int status, CellularNetwork currentNetwork) {
        if (status == CONNECTED) {
            view.updateConnectionNameUi("Mobile");
        } else if (status == OFFLINE) {
            view.updateConnectionNameUi(strings.offline());
        }
        HyperLog.i(TAG, "Received Mobile Connection Status:" + currentNetwork.getNetworkType() + "->" + codeToStatus(status));
    }

    private void handleWifiStatus(int status, WifiNetworkInfo currentNetwork) {
        if (status == WIFI_SECURITY_IPASS_KEY) {
            HyperLog.i(TAG, "WIFI Key required");
            // The key typed in the dialog goes to the network the SDK asks about.
            selectedNetwork = currentNetwork;
            view.updateConnectionStateUi(strings.wifi_key_required());
            // The false flag marks a first request; the invalid-key branch passes true to mark a
            // retry.
            wifiKeyListener.onWifiKeyInputRequired(currentNetwork.getSsid(), false);
        } else if (status == WIFI_SECURITY_INVALID_IPASS_KEY) {
            HyperLog.i(TAG, "WIFI Key invalid");
            selectedNetwork = currentNetwork;
            wifiKeyListener.onWifiKeyInputRequired(currentNetwork.getSsid(), true);
        }
        HyperLog.i(TAG, "Received WiFi Connection Status:" + currentNetwork.getSsid() + "->" + codeToStatus(status));
    }

    /**
     * Creates fresh listener objects on every call, and removeConnectionListeners() removes only
     * the last stored set, so calls should be paired.
     */
    public void setConnectionListeners() {
        connectionStatusListener = new ConnectionStatusListener();

        networksListener = new NetworksListener();

        wifiStateListener = new WifiStateListener();

        signalLevelListener = new SignalLevelListener();

        smcConnManager.registerConnectionStatusListener(connectionStatusListener);
        smcConnManager.registerNetworksListener(networksListener);
        smcConnManager.registerWifiStateListener(wifiStateListener);
        smcConnManager.registerSignalLevelListener(signalLevelListener);
    }

    private void applyWifiKey(String text) {
        selectedNetwork.setWifiKey(text);
        smcConnManager.updateNetworkKey(selectedNetwork);
    }

    /**
     * Only a Wi-Fi network updates the UI in detail; anything else, null included, hides the
     * connection state.
     */
    private void updateConnectionUi(int connectionStatus, ActiveNetwork currentNetwork, int connectionMode) {
        if (currentNetwork instanceof WifiNetworkInfo) {
            final WifiNetworkInfo wifiNetwork = (WifiNetworkInfo) currentNetwork;
            activeNetwork = wifiNetwork;
            final boolean isIPass = wifiNetwork.isIpassNetwork();

            // The hotspot UI is always shown for a Wi-Fi network, with the network's confidence
            // value.
            this.view.updateHotspotUI(isIPass, activeNetwork.getConfidence(), true);
            if (connectionStatus == CONNECTED) {
                if (activeNetwork != null) {
                    String connName = activeNetwork.getSsid();
                    // An empty or "unknown" SDK name is replaced with the device's own SSID from
                    // getCurrentSsid().
                    if (TextUtils.isEmpty(connName) || connName.contains("unknown")) {
                        connName = getCurrentSsid();
                    }
                    this.view.updateConnectionStateUi(true, connName, strings.connected(), activeNetwork.getUiSignalLevel(), true, isIPass);
                }
            } else if (connectionStatus == OFFLINE) {
                // Clears the state and refreshes the list only when the network's own status is
                // OFFLINE as well.
                if (connectionStatus == this.activeNetwork.getConnectionStatus()) {
                    this.view.updateConnectionStateUi(false, false);
                    listUpdater.shouldUpdateNetworkList();
                }
            } else {
                if (activeNetwork != null) {
                    String connName = activeNetwork.getSsid();

                    int status;

                    // Both branches end with the network's own status; e.g. reported 123 with
                    // network status 101 gives status 101, so the summary says connecting.
                    if (connectionStatus == this.activeNetwork.getConnectionStatus()) {
                        status = connectionStatus;
                    } else {
                        status = this.activeNetwork.getConnectionStatus();
                    }
                    // Any status other than the connecting or disconnecting codes leaves the
                    // summary empty.
                    String connSummary = "";

                    if (status == CONNECTING || status == VALIDATING_IPASS_LOGIN) {
                        connSummary = strings.connecting();
                    } else if (status == DISCONNECTING) {
                        connSummary = strings.disconnecting();
                    }
                    this.view.updateConnectionStateUi(true, connName, connSummary, activeNetwork.getUiSignalLevel(), false, isIPass);
                }
            }

            // Runs after every Wi-Fi branch, so the text for the reported code is always set last.
            this.view.updateConnectionStateUi(codeToStatus(connectionStatus));
        } else {
            this.view.updateConnectionStateUi(false, false);
        }
    }

    /**
     * SDK errors are only printed, so the caller cannot tell whether the disconnect failed.
     */
    public void disconnect() {
        try {
            smcConnManager.disconnect(selectedNetwork);
        } catch (SMCException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the SDK again rather than returning the smcConnManager field, and does not update that
     * field.
     */
    public com.fendatro.smartconnect.autoconnect.ConnectionManager getSMCConnManager() {
        try {
            // Returns null on failure; only some callers check it.
            return SolleVel.getConnectionManager();
        } catch (SMCException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<NetworkHolder> getUpdatedNetworksList() {
        try {
            NetworkSnapshot snapshot = smcConnManager.getNetworks();
            logScannedNetworks(snapshot);
            // Every scan is logged in full, but only the filtered networks are returned.
            return filterIpassNetworks(snapshot.getNetworkList());
        } catch (SMCException e) {
            HyperLog.e(TAG, "Error while updating the networks" + e.toString());
        }
        // On SDK failure the error is logged and an immutable empty list is returned, so callers
        // must not add to it.
        return Collections.emptyList();
    }

    public void handleMobileEvents() {
        // Valid only when the cached network is cellular; another type makes the cast throw
        // ClassCastException.
        handleMobileStatus(connectionStatus, (CellularNetwork) currentNetwork);
    }

    public void handleWifiEvents() {
        // Valid only when the cached network is Wi-Fi; a cellular one makes the cast throw.
        handleWifiStatus(connectionStatus, (WifiNetworkInfo) currentNetwork);
    }


    public void connectOrRequestKeyInput(NetworkHolder holder) {
        selectedNetwork = holder.getNetwork();
        // A secured network that is not an iPass network needs a typed key first;
        // updateNetworkKeyAndConnect() later finishes the connect.
        if (selectedNetwork.requiresAuthentication() && !selectedNetwork.isIpassNetwork()) {
            wifiKeyListener.onWifiKeyInputRequired(selectedNetwork.getSsid(), false);
        } else {
            HyperLog.i(TAG, "User Initiated connection on " + selectedNetwork.getSsid());
            try {
                // Before init() this path does nothing, with no log.
                if (smcConnManager != null) {
                    // On Android 10 (API 29) and later the view shows a dialog here instead of
                    // this class calling connect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        view.showConnectionDialog(selectedNetwork.getSsid());
                    } else {
                        smcConnManager.connect(selectedNetwork);
                    }
                }
            } catch (SMCException e) {
                HyperLog.i(TAG, e.getMessage());
            }
        }
    }


    /**
     * Uses whatever selectedNetwork holds; SDK errors are logged by message only.
     */
    public void connect() {
        try {
            smcConnManager.connect(selectedNetwork);
        } catch (SMCException e) {
            HyperLog.i(TAG, e.getMessage());
        }
    }

    /**
     * Must run before setConnectionListeners() and prepareNetworks(); an SDK failure surfaces as
     * an unchecked RuntimeException.
     */
    public void init(String key) {
        try {
            SolleVel.initialize(key, context);
            this.smcConnManager = SolleVel.getConnectionManager();
        } catch (SMCException e) {
            throw new RuntimeException("Could not initialise smart connect sdk.");
        }
    }

    /**
     * The collaborators are stored even without an SDK manager, but the initial state is drawn
     * only once init() has succeeded.
     */
    public void prepareNetworks(ConnectionView view, NetworkListUpdater listUpdater, WifiKeyListener wifiKeyListener) {
        this.view = view;
        this.listUpdater = listUpdater;
        this.wifiKeyListener = wifiKeyListener;

        if (smcConnManager != null) {
            HyperLog.i(TAG, "Registered Connection Listener and all other listeners");

            activeNetwork = smcConnManager.getActiveNetwork() instanceof WifiNetworkInfo
                    ? (WifiNetworkInfo) smcConnManager.getActiveNetwork()
                    : null;

            final ConnectionStatus connectionStatus = smcConnManager.getConnectionState();
            // Draws the SDK's current state at once rather than waiting for the first status
            // callback.
            updateConnectionUi(connectionStatus.getConnectionStatusCode(), connectionStatus.getActiveNetwork(), connectionStatus.getConnectionMode());

            listUpdater.shouldUpdateNetworkList();
        }
    }

    /**
     * Each listener is null-checked in case setConnectionListeners() never ran; an exception skips
     * the remaining removals and is only logged.
     */
    public void removeConnectionListeners() {
        if (smcConnManager != null) {
            HyperLog.i(TAG, "Un Registered Connection Listener");
            try {
                if (connectionStatusListener != null) {
                    smcConnManager.removeConnectionStatusListener(connectionStatusListener);
                }

                if (networksListener != null) {
                    smcConnManager.removeNetworksListener(networksListener);
                }

                if (wifiStateListener != null) {
                    smcConnManager.removeWifiStateListener(wifiStateListener);
                }

                if (signalLevelListener != null) {
                    smcConnManager.removeSignalLevelListener(signalLevelListener);
                }
            } catch (Exception e) {
                HyperLog.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * UI callbacks driven by connection changes. The signal argument of the long
     * updateConnectionStateUi overload is the network's UI signal level.
     */
    public interface ConnectionView {

        void shouldUpdateMobileConnectionState();

        void shouldUpdateWifiConnectionState();

        /**
         * This class always passes true for show.
         */
        void updateHotspotUI(boolean isIpass, int confidence, boolean show);

        void updateConnectionNameUi(String text);

        /**
         * Called here only as (false, false), to hide the connection state.
         */
        void updateConnectionStateUi(boolean show, boolean isWifiConnection);

        void updateConnectionStateUi(boolean show, String connectionName, String connectionSummary, int uiSignalLevel, boolean isConnected, boolean isIpass);

        void updateConnectionStateUi(String text);

        void updateConnectionSignalStrengthUi(int signalStrength);

        /**
         * Called on API 29 and later in place of a direct SDK connect.
         */
        void showConnectionDialog(String ssid);

    }

    /**
     * Asked to refresh after a network availability callback, after an OFFLINE state is confirmed,
     * and at the end of prepareNetworks().
     */
    public interface NetworkListUpdater {

        void shouldUpdateNetworkList();

    }
}
