/*
 * Shows the Wi-Fi hotspots in range as a list, with the name and state of the current connection,
 * and lets the user connect to a listed hotspot. The injected ConnectionManager drives the screen:
 * prepareNetworks registers the fragment, and the manager's callbacks arrive in
 * shouldUpdateNetworkList, the updateConnection overloads and the other overrides. Each list
 * update rebuilds the adapter from the manager's network list and tags every item with its
 * network's hash code, so a connect press can be mapped back to a NetworkHolder. Connection
 * listeners are added in onResume and removed in onPause, and the two icon clicks go to an
 * optional InRangeHotspotListener.
 */
package app.connecthotspot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.onboarding.AppPermissionsManager;
import app.resource.LayoutIds;
import app.resource.ViewIds;
import app.resources.BasicUiHelper;
import app.wifi.connection.ConnectionManager;
import app.wifi.connection.ConnectionManager.ConnectionView;
import app.wifi.connection.ConnectionManager.NetworkListUpdater;
import app.wifi.connection.NetworkHolder;
import com.weldezo.flow.in_range_hotspots.HotspotItem;
import com.weldezo.flow.in_range_hotspots.InRangeHotspotsAdapter;
import com.hypertrack.hyperlog.HyperLog;
import ui.wifi.CustomAlertDialog;
import ui.wifi.WifiKeyDialogPresenter;
import ui.wifi.WifiKeyListener;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Screen listing the in-range hotspots and the current connection.
 */
public class ConnectHotspotFragment extends com.trello.rxlifecycle.components.support.RxFragment implements WifiKeyListener,
        ConnectionView, NetworkListUpdater, InRangeHotspotsAdapter.ConnectListener {

    private static final String TAG = ConnectHotspotFragment.class.getSimpleName();

    // views
    private RelativeLayout permissionsContainer;
    private ImageView infoIcon;
    private ImageView myLocationIcon;
    private TextView statusText;
    private View connectedStatusView;
    private TextView regularText;

    /**
     * The recycler view is looked up in onViewCreated, and the adapter stays null until the first
     * list update builds one; onConnectPressed ignores presses while it is null.
     */
    private RecyclerView hotspotsRecyclerView;
    private InRangeHotspotsAdapter adapter;

    /**
     * The four injected fields are filled through ConnectHotspotInjector, which is why they are
     * package-visible; onCreate and onViewCreated skip their setup when these are null, while
     * onPause and onResume use connectionManager without a check.
     */
    @Inject
    BasicUiHelper uiHelper;
    @Inject
    AppPermissionsManager runtimePermissionsWrapper;
    @Inject
    ConnectionManager connectionManager;
    @Inject
    WifiKeyDialogPresenter dialogHelper;

    /**
     * Optional listener, null-checked before every notification; it hears about connect presses
     * and about states reported as connected.
     */
    private NetworkChangeListener networkChangeListener;
    private InRangeHotspotListener inRangeHotspotListener;

    /**
     * Builds an instance of the hotspot items list from the NetworkHolder of the app's connection
     * @param networkHolders (can be Ipass/Non-ipass/Non-ipass behind login)
     * @return the hotspot items for the adapter
     */
    private ArrayList<HotspotItem> buildHotspotItems(List<NetworkHolder> networkHolders) {

        ArrayList<HotspotItem> hotspotItems = new ArrayList<>();

        for (NetworkHolder network : networkHolders) {
            // The compact string is cut at its last opening parenthesis, so "Home (WPA2)" becomes
            // "Home " with the trailing space kept; a string without "(" is used whole.
            String compactString = network.getNetwork().toCompactString();
            int indexWhereToRemove = compactString.lastIndexOf("(");
            if (indexWhereToRemove > -1) {
                compactString = compactString.substring(0, indexWhereToRemove);
            }
            int status;

            // 3 for iPass networks, 1 for open networks blacklisted in pre-auth, otherwise 2
            if (network.getNetwork().isIpassNetwork()) {
                status = 3;
            } else if (!network.getNetwork().requiresCredentials()
                    && !network.getNetwork().requiresAuthentication()) {
                // An open network that is not blacklisted in pre-auth gets 2, the same value as a
                // network needing credentials or authentication, so the status alone cannot tell
                // those two apart.
                status = network.getNetwork().isBlackListedInPreAuth() ? 1 : 2;
            } else {
                status = 2;
            }

            // The network's hashCode becomes the item id; onConnectPressed finds the holder again
            // by comparing the hash codes in the current list against this id.
            hotspotItems.add(new HotspotItem(network.getNetwork().hashCode(),
                    network.getNetwork().getUiSignalLevel(), compactString, status));
        }

        return hotspotItems;

    }

    /**
     * Listener for when the hotspots info icon is Clicked
     *
     * @param view the clicked view
     */
    private void onHotspotsInfoClicked(View view) {
        // Presses are dropped while no listener has been set through setInRangeHotspotListener.
        if (inRangeHotspotListener != null) {
            inRangeHotspotListener.onHotspotsInfo();
        }
    }

    /**
     * Listener for when the location re-center icon is Clicked
     *
     * @param view the clicked view
     */
    private void onLocationRecenterClicked(View view) {
        if (inRangeHotspotListener != null) {
            inRangeHotspotListener.onLocationRecenterPressed();
        }
    }

    /**
     * Start an action that brings the WiFi Settings
     */
    private void openWifiSettings() {
        // Settings.Panel.ACTION_WIFI opens the system Wi-Fi panel, a constant available from
        // Android 10 (API 29).
        startSettingsAction(android.provider.Settings.Panel.ACTION_WIFI);
    }

    /**
     * Start an action with an Android intent received as parameter
     *
     * @param action Android intent
     */
    private void startSettingsAction(String action) {
        try {
            Intent intent = new Intent(action);
            // NEW_TASK lets the settings screen start in its own task; if the launch throws, for
            // example because no activity handles the action, the exception message is shown in a
            // long toast instead.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the current list of Hotspots when new Hotspots around the user are available
     */
    @SuppressLint("SetTextI18n")
    private void updateHotspotList() {

        // Zero selects the fixed no-hotspots text; any other count is put in front of the in-range
        // suffix, so 4 networks give "4 Hotspots in Reichweite".
        int numberOfAvailableHotspots = connectionManager.getUpdatedNetworksList().size();
        if (numberOfAvailableHotspots == 0) {
            statusText.setText("Keine Hotspots in Reichweite");
        } else {
            statusText.setText(numberOfAvailableHotspots + " Hotspots in Reichweite");
        }

        // A new adapter is built on every update instead of changing the old one; it is bound,
        // with a fresh layout manager, only when the recycler view has been looked up.
        adapter = new InRangeHotspotsAdapter(buildHotspotItems(connectionManager.getUpdatedNetworksList()),
                getContext(), this);
        if (hotspotsRecyclerView != null) {
            hotspotsRecyclerView.setAdapter(adapter);
            hotspotsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    // InRangeHotspotsAdapter.ConnectListener
    @Override
    public void onConnectPressed(HotspotItem hotspotItem) {
        // Nothing happens until a list update has created an adapter. Each holder in the current
        // list whose network hash equals the item id is passed to connectOrRequestKeyInput.
        if (adapter != null) {
            for (NetworkHolder networkHolder : connectionManager.getUpdatedNetworksList()) {
                // When the hash code of the item selected is the same as the item in the list
                if (networkHolder.getNetwork().hashCode() == hotspotItem.getId()) connectionManager.connectOrRequestKeyInput(networkHolder);
            }
            // The change listener is notified after the loop even when no holder matched the id.
            if (networkChangeListener != null) networkChangeListener.onNetworkChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are initialised with the hosting activity only if injection happened before
        // onCreate; dialogHelper also receives this fragment as its callback target.
        if (runtimePermissionsWrapper != null && dialogHelper != null) {
            runtimePermissionsWrapper.init(getActivity());
            dialogHelper.init(getActivity(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_connect_hotspot, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with setConnectionListeners in onResume, so connection callbacks reach the
        // fragment only between resume and pause.
        connectionManager.removeConnectionListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (runtimePermissionsWrapper != null) {
            // The permissions container view is handed over with the raw result.
            runtimePermissionsWrapper.onRequestPermissionsResult(requestCode, permissions,
                    grantResults, permissionsContainer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HyperLog.i(TAG, "OnResume");
        // The fragment is passed once for each of its three roles; prepareNetworks also runs from
        // onViewCreated, so on first display it is called twice, and here it runs before
        // setConnectionListeners.
        connectionManager.prepareNetworks(this, this, this);
        connectionManager.setConnectionListeners();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set views
        permissionsContainer = view.findViewById(ViewIds.fragmentHome_rl_parent);

        LinearLayout currentWifiContainer = view.findViewById(ViewIds.currentWifi_rl_parent);
        // statusText carries the hotspot count and regularText the connected network's name;
        // updateConnectionNameUi decides which of the two is visible.
        statusText = view.findViewById(ViewIds.currentWifi_boldText);
        connectedStatusView = view.findViewById(ViewIds.currentWifi_connectedStatus);
        regularText = view.findViewById(ViewIds.currentWifi_regularText);
        infoIcon = view.findViewById(ViewIds.currentWifi_infoIv);
        myLocationIcon = view.findViewById(ViewIds.myLocationIv);

        LinearLayout bottomSheetLayout = view.findViewById(ViewIds.bottom_sheet_layout);
        LinearLayout sheetHeader = view.findViewById(ViewIds.header_bottom_sheet);
        LinearLayout sheetContentPlaceHolder = view.findViewById(ViewIds.bottom_sheet_content);

        hotspotsRecyclerView = view.findViewById(ViewIds.bottom_sheet_hotspots_rv);

        // Check permissions
        if (runtimePermissionsWrapper != null) runtimePermissionsWrapper.checkPermissions();

        // Prepare the networks
        if (connectionManager != null) {
            connectionManager.prepareNetworks(this, this, this);
        }

        // Both icons must exist in the inflated layout, as the listeners are attached without a
        // null check.
        infoIcon.setOnClickListener(this::onHotspotsInfoClicked);
        myLocationIcon.setOnClickListener(this::onLocationRecenterClicked);

        getContext();
    }

    @Override
    public void onWifiKeyInputRequired(String networkSsid, boolean shouldPromptFollowingFailedConnection) {
        // The SSID and the flag are passed to the key dialog unchanged.
        dialogHelper.createWifiKeyDialog(networkSsid, shouldPromptFollowingFailedConnection);
    }

    /**
     * Sets the {@link InRangeHotspotListener} listener
     *
     * @param inRangeHotspotListener {@link InRangeHotspotListener}
     */
    public void setInRangeHotspotListener(InRangeHotspotListener inRangeHotspotListener) {
        this.inRangeHotspotListener = inRangeHotspotListener;
    }

    public void setTooltipInfo() {
        getContext();
    }

    @Override
    public void shouldDisconnect() {
        connectionManager.disconnect();
    }

    @Override
    public void shouldUpdateMobileConnectionState() {
        // Mobile events are handled only while the fragment is attached to an activity, so
        // callbacks arriving after detach are dropped.
        if (getActivity() != null && isAdded()) {
            connectionManager.handleMobileEvents();
        }
    }

    @Override
    public void shouldUpdateNetworkKeyAndConnect(String networkSsid) {
        // Forwards the SSID to the manager so it can store the key and start the connection.
        connectionManager.updateNetworkKeyAndConnect(networkSsid);
    }

    @Override
    public void shouldUpdateNetworkList() {
        // Every list callback redraws the count and rebuilds the adapter through
        // updateHotspotList.
        updateHotspotList();
    }

    @Override
    public void shouldUpdateWifiConnectionState() {
        if (getActivity() != null && isAdded()) {
            // The connection status is refreshed before the Wi-Fi events are handled, under the
            // same attached check as the mobile events.
            connectionManager.updateStatus();
            connectionManager.handleWifiEvents();
        }
    }

    @Override
    public void showConnectionDialog(String ssid) {
        if (getActivity() != null && getContext() != null) {
            // With an activity and context a dialog offers the Wi-Fi settings through
            // openWifiSettings; without them the settings panel is launched directly.
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), this::openWifiSettings, true, ssid);
            customAlertDialog.show();
        } else {
            startSettingsAction(android.provider.Settings.Panel.ACTION_WIFI);
        }
    }

    @Override
    public void updateConnectionNameUi(String networkName) {
        // "Offline" and "Mobile" are matched as exact, case-sensitive names meaning no Wi-Fi link:
        // the name is blanked, the connected indicator disabled and the hotspot count shown. Any
        // other name replaces the count. networkName must not be null.
        if (networkName.equals("Offline") || networkName.equals("Mobile")) {
            regularText.setText("");
            connectedStatusView.setEnabled(false);
            statusText.setVisibility(View.VISIBLE);
        } else {
            regularText.setVisibility(View.VISIBLE);
            regularText.setText(networkName);
            connectedStatusView.setEnabled(true);
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateConnectionSignalStrengthUi(int uiSignalLevel) {
    }

    @Override
    public void updateConnectionStateUi(String state) {
        // Only logs the state at debug level under its own tag.
        HyperLog.d("connect2241", "network status: " + state);
    }

    @Override
    public void updateConnectionStateUi(boolean isEnabled, String networkName, String extraState, int uiSignalLevel, boolean isConnected, boolean isIpass) {
        // The listener hears onNewNetworkConnected on every update that reports connected. For
        // example isEnabled true and isConnected true run that notification and then the four
        // narrower updates, while isEnabled false only forwards false and isConnected to the
        // two-argument overload.
        if (isConnected && networkChangeListener != null) networkChangeListener.onNewNetworkConnected();

        if (isEnabled) {
            updateConnectionStateUi(true, isConnected);
            updateConnectionStateUi(extraState);
            updateConnectionNameUi(networkName);
            updateConnectionSignalStrengthUi(uiSignalLevel);
        } else {
            updateConnectionStateUi(false, isConnected);
        }
    }

    @Override
    public void updateHotspotUI(boolean isIpass, int confidence, boolean show) {

    }

    @Override
    public void updateConnectionStateUi(boolean isEnabled, boolean currentActivity) {
    }

    /**
     * Receives the presses on the hotspots info and location re-center icons
     */
    public interface InRangeHotspotListener {
        void onHotspotsInfo();

        void onLocationRecenterPressed();
    }

    /**
     * Notified when the network changes or a new network gets connected
     */
    public interface NetworkChangeListener {
        void onNetworkChanged();
        /**
         * Called from each connected-state update, so it can fire several times for the same
         * network.
         */
        void onNewNetworkConnected();
    }
}
