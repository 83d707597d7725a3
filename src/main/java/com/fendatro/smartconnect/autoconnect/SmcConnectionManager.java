/*
 * Handles Wi-Fi and mobile data connections on a dedicated event thread. EventCenter receivers
 * turn connection progress, scan results, Wi-Fi radio changes and RSSI changes into private events
 * and post them to this thread. onEvent routes each event to a handler, which updates cached state
 * and queues callbacks to registered listeners on the listener's own Handler or on the main
 * thread. Public calls such as connect, disconnect and getConnectionState hold the instance lock
 * and delegate to ConnectionManagerSM. A successful provisioning callback saves or removes EAP,
 * Passpoint and non-broadcast profiles, creates the EnvironmentMonitor and starts the
 * AutoConnectProcessor, so auto-connection depends on provisioning completing while not suspended.
 */
package com.fendatro.smartconnect.autoconnect;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.speedtest.PingStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.controller.ConnectionController;
import com.sollevel.R;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.INetworkSorter;
import com.sollevel.conn.extras.WifiConnectedExtras;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.PasspointEntry;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.AccountChangeParams;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.networksvc.ActiveNetworkInfo;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SMC's Connection Manager (SMCConnMgr), manages
 *  - client triggered network connections.
 *  - auto connection of networks.
 */
public class SmcConnectionManager extends iPassHandlerThread implements ConnectionManager, ProvisionReceiver.Callback , INetworkSorter
{
    private static final String TAG = "SMCConnectionManager";

    /**
     * Process-wide singleton set by getInstance; the constructor is private, so getInstance is the
     * only way to obtain an instance.
     */
    private static SmcConnectionManager instance;
    private Context             appContext = null;
    private Handler             mainHandler = null;
    /**
     * Low-level connection state machine; every connect, disconnect, save, delete and suggestion
     * request in this class is delegated to it.
     */
    private ConnectionManagerSM   connectionManager;
    private NetworkService      networkService;
    private ConnectionController networkController;
    /**
     * Auto-connect engine; suspended by user connects and disconnects, and started again on each
     * successful provisioning callback while not suspended.
     */
    private AutoConnectProcessor connectionWatchdog;
    /**
     * Created only in onProvisionCallback and set to null in onSuspendState, so readers must allow
     * for null; initiateConnectionInternal needs it to be set.
     */
    private EnvironmentMonitor   qoeHandler;
    private ProvisionReceiver provisionReceiver = null;

    /**
     * Subscribed in subscribeEvents; each receiver only wraps its event into a private event for
     * this thread.
     */
    private ConnectionProgressReceiver connectionProgressReceiver = new ConnectionProgressReceiver();
    private AvailableNetworksReceiver availableNetworksReceiver = new AvailableNetworksReceiver();
    private WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    private WifiRssiReceiver rssiReceiver = new WifiRssiReceiver();
    /**
     * Last mapped state, error and mode codes, read back by getConnectionState; each is -1 until
     * the first update sets it.
     */
    private int lastConnectionState = -1;
    private int lastErrorCode = -1;
    private int lastConnectionMode = -1;
    /**
     * Extras of the most recent connection update, stored even when its status maps to no state
     * code.
     */
    private Object lastExtras = null;
    /**
     * Scan results rebuilt in place by handleAvailableNetworks; callers and listeners only ever
     * receive clones of it.
     */
    private NetworkSnapshot networksSnapshot = new NetworkSnapshot();
    /**
     * Network from the latest connection update or getActiveNetwork call; cleared after a
     * DISCONNECTED update and cloned before being handed out.
     */
    private ActiveNetwork currentNetwork = null;
    /**
     * Last Wi-Fi radio state received; -1 until the first radio event.
     */
    private int wifiRadioState = -1;
    /**
     * Read by getNetwork and getSortedNetworks; while it is null, both return their input
     * unchanged.
     */
    private NetworkSnapshot networkListSnapshot = null;

    // Guards access to networkListSnapshot.
    private final Object networksLock = new Object();

    // Listeners with the handler their callbacks are posted to (main thread when null).
    private final LinkedHashMap<ConnectionListener, Handler> connectionListeners = new LinkedHashMap<>();
    private final LinkedHashMap<ConnectionStatusListener, Handler> statusListeners = new LinkedHashMap<>();
    private final LinkedHashMap<NetworksListener, Handler> networksListeners = new LinkedHashMap<>();
    private final LinkedHashMap<WifiStateListener, Handler> wifiStateListeners = new LinkedHashMap<>();
    private final LinkedHashMap<SignalLevelListener, Handler> signalLevelListeners = new LinkedHashMap<>();
    private final LinkedHashMap<ConnectionQualityListener, Handler> speedTestListeners = new LinkedHashMap<>();

    /**
     * True while the app is suspended. It is set in the constructor from the stored activation
     * state and by onSuspendState, cleared by onResumeState, and decides which branch
     * onProvisionCallback takes.
     */
    private boolean suspended = false;
    /**
     * Makes sure the account, credential and registration receivers are subscribed once, however
     * many provisioning callbacks succeed.
     */
    private boolean provisionReceiversSubscribed = false;
    /**
     * Mode of the last connection started through connect or initiateConnectionInternal;
     * UNINITIALIZED until then.
     */
    private EnumConnectionMode connectionMode = EnumConnectionMode.UNINITIALIZED;

    // Events posted to this handler thread.
    private class ConnectionEvent extends iPassHandlerThread.AbstractEvent {
        /**
         * Built from an OMConnectionProgressEvent by ConnectionProgressReceiver and handled on
         * this thread by handleConnectionEvent.
         */
        final EnumConnectionStatus status;
        final BaseNetwork          network;
        final EnumConnectionMode   mode;
        final int                  statusCode;
        final Object                 extras;

        ConnectionEvent(EnumConnectionStatus status, BaseNetwork network, EnumConnectionMode mode,
                        int statusCode, OMAccumulator accumulator, Object extras)
        {
            super("ConnectionEvent");
            this.status = status;
            this.network = network;
            this.mode = mode;
            this.statusCode = statusCode;
            this.extras = extras;
        }
    }

    /**
     * Carries a cloned network collection from AvailableNetworksReceiver to
     * handleAvailableNetworks.
     */
    private class AvailableNetworksEvent extends iPassHandlerThread.AbstractEvent {
        final OMAvailableNetworksEvent.EnumUpdateType updateType;
        final NetworkCollection networks;

        AvailableNetworksEvent(OMAvailableNetworksEvent.EnumUpdateType updateType, NetworkCollection networks) {
            super("AvailableNetworksEvent");
            this.updateType = updateType;
            this.networks = networks;
        }
    }

    private class WifiStateChangedEvent extends iPassHandlerThread.AbstractEvent {
        /**
         * Only the new radio state is kept; handleWifiStateChanged stores it and forwards it to
         * listeners.
         */
        final int currentState;

        WifiStateChangedEvent(int prevState, int currState ) {
            super("WiFiStateChangedEvent");
            this.currentState = currState;
        }
    }
    private class RssiChangedEvent extends iPassHandlerThread.AbstractEvent {
        /**
         * Raw RSSI value; handleRssiChanged converts it to a signal level before notifying.
         */
        final int rssi;

        RssiChangedEvent(int rssi ) {
            super("RssiChangedEvent");
            this.rssi = rssi;
        }
    }

    /**
     * Starts the event thread and then wires up its dependencies. The progress, scan, radio and
     * RSSI receivers are subscribed last by subscribeEvents, so none of them can post an event
     * before the fields the handlers read are set.
     */
    private SmcConnectionManager(Context context)
    {
        super("SMCConnectionManager");
        start();
        setEventLoggingEnabled(false);

        appContext = context;
        // Fallback target for callbacks of listeners registered without a Handler.
        mainHandler = new Handler(appContext.getMainLooper());
        connectionManager = ConnectionManagerSM.getInstance(context);
        networkService = NetworkService.getInstance(context);

        // 3: the app is in the suspended activation state
        if ( ApplicationPrefs.getInstance(context).getAppActivatedState() == 3)
        {
            suspended = true;
        }

        connectionWatchdog = new AutoConnectProcessor(appContext, this);
        provisionReceiver = new ProvisionReceiver();
        // Registering for provisioning results is what later calls onProvisionCallback, where
        // auto-connection is set up.
        provisionReceiver.register(this);
        // Speed test results are subscribed here, apart from subscribeEvents, and are handled
        // directly in the receiver instead of being posted to this thread.
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestReceiver());

        subscribeEvents();
    }

    /**
     * Removes the EAP profiles this class saved. On Android Q and later they exist as network
     * suggestions and go in one call. On older versions each SSID recorded in ApplicationPrefs is
     * deleted, and its record is dropped only when the delete succeeds, so a failed delete stays
     * recorded for the next attempt.
     */
    private void removeEapProfiles()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            connectionManager.removeSuggestionEAPNetworks();
        }
        else {
            List<String> eapNetworks = ApplicationPrefs.getInstance(appContext).getEAPNetworks();
            for (String ssid : eapNetworks) {
                // Only the SSID comes from the stored record; the other constructor arguments
                // match the fallback in pruneEapNetworks.
                WiFiNetwork network = new WiFiNetwork(ssid, true, "2048", null);
                if (connectionManager.delete(network, true)) {
                    ApplicationPrefs.getInstance(appContext).deleteEAPNetwork(ssid);
                }
            }
        }
    }

    /**
     * Walks the SSIDs recorded by saveEapNetworks and deletes the ones that should not stay saved.
     * An SSID still in the network database is reloaded with its directory record and CM policy,
     * and deleted only if it fails the identified-network check. An SSID missing from the
     * database, or any SSID when the database map is null, is deleted outright. Each successful
     * delete also drops the SSID from the prefs record.
     */
    private void pruneEapNetworks()
    {
        // keep only iPass identified EAP networks saved
        List<String> eapNetworks = ApplicationPrefs.getInstance(appContext).getEAPNetworks();
        HashMap<String, WiFiNetwork> eapNetworkMap = WifiNetworkHelper.getInstance(appContext).getEAPNetworks();
        for(String ssid: eapNetworks) {
            if (eapNetworkMap != null && eapNetworkMap.containsKey(ssid)) {
                WiFiNetwork network = eapNetworkMap.get(ssid);
                // The directory record and CM policy are loaded before the identification check,
                // in the same order saveEapNetworks uses before its own checks.
                network.loadDirectoryRecord(appContext, false);
                network.setCmPolicy(Config.getInstance(appContext).getCMPolicy(network.mSsid));
                if (!network.isIpassIdentifiedNetwork()) {
                    if (connectionManager.delete(network, true)) {
                        ApplicationPrefs.getInstance(appContext).deleteEAPNetwork(network.mSsid);
                    }
                }
            }
            else
            {
                WiFiNetwork network = new WiFiNetwork(ssid, true, "2048", null);
                if (connectionManager.delete(network, true)) {
                    ApplicationPrefs.getInstance(appContext).deleteEAPNetwork(ssid);
                }
            }
        }
    }

    /**
     * Removes the Passpoint configuration named after the product name, which is the name
     * savePasspointNetworks saves under, so this undoes those saves.
     */
    private void removePasspointProfile()
    {
        String profile = Util.getProductName(appContext);
        connectionManager.removePasspointConfiguration(profile);

    }
    /**
     * Saves each EAP network from the network database as a device Wi-Fi profile when it passes
     * every gate: it is not already a suggestion, it is hidden if the device is below Android O,
     * it is auto-connectable, its directory allows auto-connect and it is identified. Each
     * successful save appends the SSID to ApplicationPrefs, the list that removeEapProfiles and
     * pruneEapNetworks later walk. One EAP session ID is fetched up front and shared by every
     * network's credentials.
     */
    private void saveEapNetworks()
    {
        Log.i(TAG, "called saveEAPNetworks");
        HashMap<String, WiFiNetwork> eapNetworks =
                WifiNetworkHelper.getInstance(appContext).getEAPNetworks();
        if (eapNetworks != null && !eapNetworks.isEmpty())
        {
            String sessionID = connectionManager.getEAPSessionID();

            for (Map.Entry<String, WiFiNetwork> entry : eapNetworks.entrySet())
            {
                WiFiNetwork network = entry.getValue();
                // skip networks already added as suggestions
                if (connectionManager.isSuggestedEAPNetwork(network))
                    continue;
                network.loadDirectoryRecord(appContext, false);
                network.setCmPolicy(Config.getInstance(appContext).getCMPolicy(network.mSsid));
                
                // Below Android O only hidden-SSID networks are saved here; broadcast ones are
                // skipped.
                if ( DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.O &&
                        !network.mHiddenSsid)
                {
                    Log.i(TAG, "Device is running lower version and network is broadcast network", network.getSSID());
                    continue;
                }

                // The directory check defaults to allowed when no directory setting exists; see
                // isAutoConnectAllowed.
                if (network.isAutoConnectable() && isAutoConnectAllowed(network)
                        && network.isIpassIdentifiedNetwork())
                {
                    Credentials credentials =
                    connectionManager.getCredentials(network);
                    // Derives the password and sets the EAP identities on this same network object
                    // before it is saved; see applyEapCredentials.
                    credentials = applyEapCredentials(network, credentials, sessionID);
                    if (connectionManager.saveNetwork(network, credentials))
                    {
                        ApplicationPrefs.getInstance(appContext).appendEAPNetwork(network.getSSID());
                    }
                } else {
                    Log.i(TAG, "Auto connect is not enabled for network  ", network.getSSID());
                }
            }
        }
    }

    /**
     * For each non-broadcast entry in the network database, asks NetworkService for a network with
     * that SSID and the entry's security converted to Android encryption form, then saves it. The
     * save result is neither checked nor recorded, so removeEapProfiles does not track these
     * networks.
     */
    private void saveNonBroadcastNetworks()
    {
        // save the non-broadcast networks listed in the network database
        List<WifiNetworkHelper.NonBroadcastNetwork> nbNetworks = WifiNetworkHelper.getInstance(appContext).getNonBroadcastNetworks ();

        if (nbNetworks != null){
            for (int i = 0; i < nbNetworks.size(); i++){
                WifiNetworkHelper.NonBroadcastNetwork nbNetwork = nbNetworks.get(i);
                WiFiNetwork network = networkService.getNetwork(nbNetwork.getSSID(), WiFiNetwork.ipass2AndroidWifiEncryption(nbNetwork.getSecurity()));
                connectionManager.saveNetwork(network);
            }
        }
    }
    /**
     * Deploys one Passpoint configuration per entry that is auto-connectable and allowed by its
     * directory, under the product-name profile that removePasspointProfile deletes. It needs
     * Android O and returns early with only a log when the entry list is null or empty.
     * Credentials come from the account-level getCredentials call and are then adjusted per entry
     * by applyPasspointCredentials, all with one shared session ID.
     */
    @TargetApi(26)
    private void savePasspointNetworks()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Log.i(TAG, "passpoint credentials can't be applied on this version");
            return;
        }
        List<PasspointEntry> passpointNetworks =
          WifiNetworkHelper.getInstance(appContext).getPasspointEntries();

        if (passpointNetworks == null || passpointNetworks.isEmpty())
        {
            Log.i(TAG, "passpoint entries list is empty");
            return;
        }
        String profile = Util.getProductName(appContext);
        String sessionID = connectionManager.getEAPSessionID();
        for (PasspointEntry entry : passpointNetworks)
        {
            entry.loadPasspointDirectoryRecord(appContext);

            if (isPasspointAutoConnect(entry) && entry.isAutoConnectable())
            {
                Credentials credentials =
                        connectionManager.getCredentials();
                credentials =
                        applyPasspointCredentials(entry, credentials, sessionID);
                Log.i(TAG, "creating profile for ", entry.toString());
                // A failed save is silent apart from the earlier creation log.
                if (connectionManager.savePasspointNetwork(entry, credentials, profile))
                {
                    Log.i(TAG, "passpoint profile is deployed for", entry.toString());
                }
            } else
            {
                Log.i(TAG, "autoconnect is not enabled for passpoint networks");
            }
        }
    }

    /**
     * Asks the state machine to fill credsMap with the NAI, PASSWORD and OUTER_NAI values for the
     * network's current auth record, using the session ID and the ISEEL algorithm, key version and
     * public key. Unless the credentials came from the API, a new Credentials object is returned
     * with the same prefix, username and domain but the derived password; API credentials are
     * returned as they are. The inner and outer identities are written onto network as a side
     * effect, so the caller saves that same object with them. A missing key yields null, which is
     * passed on unchanged.
     */
    private Credentials applyEapCredentials(WiFiNetwork network,
                              Credentials credentials, String sessionID)
    {
        AuthNetworkRecord networkRecord = network.getCurrentAuthRecord();
        String algoValue = connectionManager.getISEELAlgorithm();
        String iseelKeyVer = connectionManager.getISEELKeyVersion();
        String iseelKey = connectionManager.getISEELPublicKey();
        HashMap<String, String> credsMap = new HashMap<>();
        connectionManager.getAuthCreds(networkRecord, sessionID, credentials,
                credsMap, iseelKey, iseelKeyVer, algoValue);
        String authIdentity = credsMap.get("NAI");
        String authPassword = credsMap.get("PASSWORD");
        String outerId = credsMap.get("OUTER_NAI");

        if (!credentials.isCredentialsFromAPI())
        {
            credentials = new Credentials(credentials.getCustomerPrefix(),
                    credentials.getUsername(), authPassword,
                    credentials.getDomain(), false);
        }
        else {
            Log.i(TAG, "credentials assigned from API, not creating new one");
        }
        network.setEapInnerIdenity(authIdentity);
        network.setEapOuterIdenity(outerId);
        return credentials;
    }

    /**
     * Same derivation as applyEapCredentials but for a Passpoint entry: only the inner identity is
     * set, and any OUTER_NAI value is ignored.
     */
    private Credentials applyPasspointCredentials(PasspointEntry entry,
                                      Credentials credentials, String sessionID)
    {
        AuthNetworkRecord record = entry.getCurrentAuthRecord();
        String algoValue = connectionManager.getISEELAlgorithm();
        String iseelKeyVer = connectionManager.getISEELKeyVersion();
        String iseelKey = connectionManager.getISEELPublicKey();
        HashMap<String, String> credsMap = new HashMap<>();
        connectionManager.getAuthCreds(record, sessionID, credentials,
                credsMap, iseelKey, iseelKeyVer, algoValue);
        String authIdentity = credsMap.get("NAI");
        String authPassword = credsMap.get("PASSWORD");
        if (!credentials.isCredentialsFromAPI())
        {
            credentials = new Credentials(credentials.getCustomerPrefix(),
                    credentials.getUsername(), authPassword,
                    credentials.getDomain(), false);
        }
        else {
            Log.i(TAG, "credentials assigned from API, not creating new one");
        }
        entry.setEapInnerIdenity(authIdentity);
        return credentials;
    }

    /**
     * Re-reads the live connection and records it without notifying status listeners. Wi-Fi takes
     * precedence: when Wi-Fi is active, NetworkService's active network info is used. Otherwise a
     * connected mobile data network is recorded as CONNECTED with UNINITIALIZED mode and status
     * code -1. Nothing changes when neither source yields a network. Connection listeners can
     * still be called, because updateConnectionState gates only status listeners on its notifiable
     * flag.
     */
    private void refreshActiveConnection() {
        boolean wifiConnected = connectionManager.isWifiActive();
        if (wifiConnected) {
            ActiveNetworkInfo info = NetworkService.getInstance(appContext).getActiveNetworkInfo();
            if (info != null && info.getNetwork() != null) {
                updateConnectionState(info.getNetwork(), info.getNetwork().getConnectionStatus(), info.getConnectionMode(),
                        info.getStatusCode(), info.getExtras(), false);
            }
        } else {
            boolean mdsConnected = MdsUtil.isMdsConnected(appContext);
            if (mdsConnected) {
                MdsNetwork mds = NetworkService.getInstance(appContext).getMdsNetwork();
                if (mds != null)
                    updateConnectionState(mds, EnumConnectionStatus.CONNECTED, EnumConnectionMode.UNINITIALIZED, -1, null, false);
            }
        }
    }
    /**
     * Central state update for both connection events and refreshes. It rebuilds currentNetwork
     * from the base network and maps status, mode and error to integer codes. Status listeners are
     * notified when notifiable is set and the status maps to a state; connection listeners are
     * notified whenever the last state code is a connected or disconnected one. Listeners get a
     * clone, and the method is synchronized, so event-thread updates and getConnectionState
     * refreshes do not interleave.
     */
    private synchronized void updateConnectionState(BaseNetwork baseNetwork, EnumConnectionStatus connectionStatus, EnumConnectionMode mode,
                                                       int statusCode, Object extras, boolean notifiable)
    {
        if (baseNetwork == null) {
            Log.e(TAG, "Network is null!");
            return;
        }
        // A base network of any other type leaves currentNetwork as it was.
        if (baseNetwork instanceof MdsNetwork)
            currentNetwork = new CellularNetwork((MdsNetwork) baseNetwork);
        else if ( baseNetwork instanceof WiFiNetwork)
        {
            currentNetwork = new WifiNetworkInfo((WiFiNetwork) baseNetwork);
            // From Android P the SSID can be empty or reported as "<unknown ssid>". With fine
            // location permission, the real SSID and BSSID are read from the current Wi-Fi info,
            // copied without quotes onto both the snapshot and the base network, and the base
            // network is assessed again. Without the permission, an empty SSID is replaced by the
            // "<unknown ssid>" placeholder.
            if ((Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) && (StringUtil.isNullOrEmpty(((WifiNetworkInfo) currentNetwork).getSsid())
                    ||((WifiNetworkInfo) currentNetwork).getSsid().equals("<unknown ssid>"))) {
                if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    ConnectionManagerSM connManager = ConnectionManagerSM.getInstance(appContext);
                    OMWifiInfo info = connManager.getWifiConnectionInfo();
                    if ( info != null){
                        String bssid = info.getBssid();
                        String ssid = info.getSSID();
                        ((WifiNetworkInfo) currentNetwork).setBssid(bssid);
                        ((WifiNetworkInfo) currentNetwork).setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                        ((WiFiNetwork) baseNetwork).setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                        ((WiFiNetwork) baseNetwork).setBssid(bssid);
                        connManager.assessNetwork((WiFiNetwork) baseNetwork);
                    }

                }
                else {
                    ((WifiNetworkInfo) currentNetwork).setSsid("<unknown ssid>");
                }
            }

        }

        // -1 from statusToCode means the status has no state code. The mode and extras below are
        // still recorded, but the state, the error code and the status notification are skipped.
        int stateCode = ConnectionMappings.statusToCode(connectionStatus);

        lastConnectionMode = ConnectionMappings.modeToCode(mode);
		lastExtras = extras;
		// Cloned once so every listener in this update receives the same copy; it is null when
		// currentNetwork is null.
		ActiveNetwork clonedActiveNetwork = cloneNetwork(currentNetwork);
        if (stateCode != -1 )
        {
            lastErrorCode = ConnectionMappings.errorToStatusCode(stateCode, statusCode, extras);
            lastConnectionState = stateCode;
			// state 111 records the time of the change on the wifi network
			if (lastConnectionState == 111 && clonedActiveNetwork instanceof WifiNetworkInfo) {
                ((WifiNetworkInfo) clonedActiveNetwork).setRetryDelay(System.currentTimeMillis());
			}

            // Stays 0 unless the extras are WifiConnectedExtras carrying a QoE action code.
            int networkQualityAction = 0;
            if(null != lastExtras && lastExtras instanceof WifiConnectedExtras)
            {
                networkQualityAction = ((WifiConnectedExtras)lastExtras).getQoeActionCode();
            }
            if (notifiable)
                notifyStatusListeners(lastConnectionState,
                        lastErrorCode,
                        clonedActiveNetwork,
                        lastConnectionMode,
                        networkQualityAction,
                        lastExtras);
        }
        // Tests lastConnectionState rather than this update's code, so when the status maps to -1,
        // the previous state decides whether connection listeners are called again. Example: after
        // a connected state, an unmapped status still queues onConnection(true, network).
        if( ConnectionMappings.isConnectedCode(lastConnectionState) ||
                ConnectionMappings.isDisconnectedCode(lastConnectionState) )
        {
            notifyConnectionListeners(ConnectionMappings.isConnectedCode(lastConnectionState),
                                              clonedActiveNetwork);
        }
        // Cleared only after listeners were notified, so the disconnect notification still carried
        // a clone of the network.
        if (connectionStatus == EnumConnectionStatus.DISCONNECTED)
            currentNetwork = null;
    }
    /**
     * Creates the singleton lazily on the first call; the context passed on any later call is
     * ignored.
     */
    public static SmcConnectionManager getInstance(Context context){
        if ( null == instance) {
            instance = new SmcConnectionManager(context);
        }
        return instance;
    }
    // Returns a copy of the given network, or null.
    private ActiveNetwork cloneNetwork(ActiveNetwork source)
    {
        // Only WifiNetworkInfo and CellularNetwork are cloned; any other ActiveNetwork type also
        // yields null.
        if (source != null) {
            if ( source instanceof WifiNetworkInfo )
            {
                return ((WifiNetworkInfo) source).clone();
            }
            else if ( source instanceof CellularNetwork)
            {
                return ((CellularNetwork) source).clone();
            }
        }
        return null;
    }
    /**
     * Decides whether stored credentials may be used to save profiles. With credentials set,
     * auto-assigned credentials pass. Otherwise a stored auth result passes only when it equals
     * "AUTHENTICATED", and any other non-empty result fails. With no stored result, the
     * check-credentials config setting decides. With no credentials set, it returns false.
     * Example: a result of "FAILED" returns false even when check-credentials is enabled.
     */
    private boolean areCredentialsVerified()
    {
        if (AccountUtil.areCredentialsSet(appContext))
        {
            UserPref userPref = UserPref.getInstance(appContext);
            if (userPref.isAutoAssignedCredentials())
            {
                Log.i(TAG, "auto assigned credentials");
                return true;
            }
            String authResult =  userPref.getAuthCheckResult();
            if (!StringUtil.isNullOrEmpty(authResult)) {
                if (authResult.equals("AUTHENTICATED")) {
                    Log.i(TAG, "non-aca credentials authenticated");
                    return true;
                } else {
                    Log.i(TAG, "non-aca credentials unresolved");
                    return false;
                }
            } else {
                if (Config.getInstance(appContext).isCheckCredEnabled()) {
                    Log.i(TAG, "web wizard non-aca activation, check credentials enabled");
                    return true;
                }
            }

        } else {
            Log.i(TAG, "credentials empty");
        }
        return false;
    }
    private boolean isPasspointAutoConnect(PasspointEntry entry)
    {
        // Auto-connect defaults to true and is overridden only when the config defines an
        // auto-connect setting for the entry's directory.
        boolean autoConnect = true;

        Config cfg = Config.getInstance(appContext);
        if (cfg.isDirAutoConnectDefined(entry))
        {
            autoConnect = cfg.isAutoConnectEnabledinDir(entry.getDirID());
        }
        return autoConnect;
    }

    private boolean isAutoConnectAllowed(WiFiNetwork wifiNetwork)
    {
        // Same rule as isPasspointAutoConnect, applied to the Wi-Fi network's directory.
        boolean autoConnect = true;

        Config cfg = Config.getInstance(appContext);
        if (cfg.isDirAutoConnectDefined(wifiNetwork))
        {
            autoConnect = cfg.isAutoConnectEnabledinDir(wifiNetwork.getDirID());
        }
        return autoConnect;
    }
    // Handlers for the events posted to this thread.

    private synchronized void handleAvailableNetworks(AvailableNetworksEvent networksEvent)
    {
        // Rebuilds the shared snapshot from scratch on each scan event. It holds the active Wi-Fi
        // network if there is one, one WifiNetworkInfo per non-null cold network, and an error
        // code when location access blocks scanning on Android M and later. Listeners receive a
        // clone, so the next reset cannot change a snapshot already queued to them.
        networksSnapshot.reset();
        // Network events get broadcast often, and there will not always be a valid active network
        // (e.g. when disconnected).
        ActiveNetworkInfo activeNetworkInfo =  networksEvent.networks.getActiveNetworkInfo();
        WifiNetworkInfo activeNetwork = null;
        if (activeNetworkInfo != null)
        {
            WiFiNetwork net = activeNetworkInfo.getNetwork();
            if(net != null) {
                activeNetwork = new WifiNetworkInfo(net);
            }
        }

        networksSnapshot.setActiveNetwork(activeNetwork);
        ArrayList<WiFiNetwork> coldNetworks = networksEvent.networks.getColdNetworks();
        ArrayList<WifiNetworkInfo> coldNetworkList = new ArrayList<>();
        if ( coldNetworks != null) {
            for( WiFiNetwork net: coldNetworks) {
                if ( net != null)
                    coldNetworkList.add(new WifiNetworkInfo(net));
            }
        }
        networksSnapshot.setNetworkList(coldNetworkList);
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
        {
            // Permission is tested before providers, so a missing permission reports 1 even when
            // every provider is also off; with both in order, the code stays as reset left it.
            if (!RuntimePermissionHelper.getInstance(appContext).hasLocationPermission())
            {
                // 1: location permission missing
                networksSnapshot.setErrorCode(1);
            } else if(!LocationUtil.isAnyProviderEnabled(appContext))
            {
                // 2: location providers disabled
                networksSnapshot.setErrorCode(2);
            }
        }
        // The update type is converted to its integer code for listeners.
        notifyNetworksListeners(networksSnapshot.clone(), ConnectionMappings.updateTypeCode(networksEvent.updateType));
    }

    /**
     * Connection events are the only path into updateConnectionState that notifies status
     * listeners.
     */
    private void handleConnectionEvent(ConnectionEvent connEvent)
    {
        updateConnectionState( connEvent.network, connEvent.status, connEvent.mode, connEvent.statusCode, connEvent.extras, true);
    }

    private void handleRssiChanged(RssiChangedEvent rssiChangedEvent) {
        // The RSSI-to-level conversion runs once on this thread, and every listener receives the
        // same level.
        final int signalLevel = connectionManager.getSignalLevel(rssiChangedEvent.rssi);
        // The map lock is held only while runnables are queued. Callbacks run later on each
        // listener's handler, so a listener removed after queueing can still receive one callback.
        synchronized (signalLevelListeners) {
            Set<SignalLevelListener> setListeners = signalLevelListeners.keySet();
            for (final SignalLevelListener listener : setListeners) {
                Handler handler = signalLevelListeners.get(listener);
                if ( handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });
            }
        }
    }
    /**
     * Stores the new radio state, then queues it to every Wi-Fi state listener.
     */
    private void handleWifiStateChanged( WifiStateChangedEvent wifiStateChangedEvent) {
        wifiRadioState = wifiStateChangedEvent.currentState;
        Log.i(TAG, 
                String.format("Wifi State Change update : CurrentWifiState = %s",
                    ConnectionMappings.wifiStateName(wifiRadioState)));
        final int radioState = wifiRadioState;
        synchronized (wifiStateListeners) {
            Set<WifiStateListener> setListeners = wifiStateListeners.keySet();
            for (final WifiStateListener listener : setListeners) {
                Handler handler = wifiStateListeners.get(listener);
                if (handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable delivers the state captured when this event was handled,
                        // so each change reaches listeners in order.
                        listener.onWiFiRadioStateChanged(radioState);
                    }
                });
            }
        }
    }

    /**
     * Callbacks are queued in registration order because the map is a LinkedHashMap; callbacks
     * sharing one handler therefore run in that order.
     */
    private void notifyConnectionListeners( final boolean connected, final ActiveNetwork network)
    {
        Log.i(TAG,
                String.format("Connection Available = %s, Network = %s",
                        connected, (network == null ? "" : network.toString())));
        synchronized (connectionListeners) {
            Set<ConnectionListener> setListeners = connectionListeners.keySet();
            for (final ConnectionListener listener : setListeners) {
                Handler handler = connectionListeners.get(listener);
                if (handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnection(connected, network);
                    }
                });
            }
        }
    }

    /**
     * The network passed in is already the clone made by updateConnectionState, shared by every
     * listener in this round.
     */
    private void notifyStatusListeners(final int state, final int statusCode,
                                        final ActiveNetwork network, final int connectionMode, final int networkQuality, final Object extras )
    {
        Log.i(TAG,
                "Connection status update : ConnectionState = ", state, " ConnectionStatusCode = ", statusCode,
                " CurrentNetwork = ", (network == null ? "" : network.toString()), " ConnectionMode = ", connectionMode  );
        synchronized (statusListeners) {
            Set<ConnectionStatusListener> setListeners = statusListeners.keySet();
            for (final ConnectionStatusListener listener : setListeners) {
                Handler handler = statusListeners.get(listener);
                if (handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionStatusChanged(state, statusCode, network, connectionMode, networkQuality,extras);
                    }
                });
            }
        }
    }

    /**
     * Every listener in this round receives the same snapshot clone.
     */
    private void notifyNetworksListeners(final NetworkSnapshot snapshot, final int updateType)
    {
        synchronized (networksListeners) {
            Set<NetworksListener> setListeners = networksListeners.keySet();
            for (final NetworksListener listener : setListeners) {
                Handler handler = networksListeners.get(listener);
                if (handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNetworksAvailable(snapshot, updateType);
                    }
                });
            }
        }
    }
    /**
     * Routes the four frequent event types into this thread's queue through their receivers;
     * called last in the constructor.
     */
    private void subscribeEvents()
    {
        EventCenter subject  = EventCenter.getInstance();
        subject.subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
        subject.subscribe(OMAvailableNetworksEvent.class, availableNetworksReceiver);
        subject.subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);
        subject.subscribe(OMWiFiRssiEvent.class, rssiReceiver);
    }

    /**
     * Broadcasts a no-connect reason together with the auto-connect processor's current network
     * collection. Connection starts send -1 just before initiating, while the checks in
     * tryInitiateConnection and initiateConnectionInternal send their own codes when they refuse.
     */
    void broadcastNoConnectReason (int reason)
    {
        Log.i(TAG, String.format("NoConnectReasonConstant status %d", reason));
        OMNetworksProcessedEvent networkProcess = new OMNetworksProcessedEvent(connectionWatchdog.getNetworkCollection(), reason);
        EventCenter.getInstance().broadcast(networkProcess);
    }

    public void addNetworkSuggestions(List<WiFiNetwork> wifiNetworks)
    {
        connectionManager.addNetworkSuggestions(wifiNetworks);
    }
    /**
     * User-triggered connect, refused with false on Android Q and later and for a null network.
     * The target is resolved again through NetworkService by SSID and security, and the caller's
     * credential replaces any other when present. Auto-connect is suspended before the connection
     * starts, and the network is marked as not QoE managed.
     */
    @Override
    public synchronized boolean connect(WifiNetworkInfo network) throws SMCException
    {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.Q)
        {
            Log.w(TAG, "User trigger connection not allowed on :", DeviceInfo.getAndroidSdkVersion());
            return false;
        }
        if ( null == network) {
            Log.e(TAG, "Cannot connect to null network!");
            return false;
        }
        Log.i(TAG, "Connect called for " + network.toString());
        WiFiNetwork newNetwork = networkService.getNetwork(network.getSsid(), network.getSecurity());
        if (network.getCredential() != null)
        {
            newNetwork.setSMCCredential(network.getCredential());
        }
        // Assigns USER_CONN both to the field that getConnectionMode reads and to the local passed
        // to initiateConnection.
        EnumConnectionMode connect = connectionMode = EnumConnectionMode.USER_CONN;
        broadcastNoConnectReason(-1);
        if (connectionWatchdog != null)
            connectionWatchdog.suspendAutoConnect(true);
        // user triggered connections are not QoE managed
        newNetwork.setManagedQoEFlag(false);
        return connectionManager.initiateConnection(connect, newNetwork);
    }
    /**
     * Disconnect through the interface: it always suspends auto-connect and asks the state machine
     * for a DISABLE disconnect. The network argument is only null-checked and logged. It returns
     * true once the disconnect is requested, not once it is complete.
     */
    @Override
    public synchronized boolean disconnect(WifiNetworkInfo network) throws SMCException
    {
        if ( null == network) {
            Log.e(TAG, "Cannot disconnect from null network!");
            return false;
        }
        connectionWatchdog.suspendAutoConnect(true);
        Log.i(TAG, "Disconnect called for " + network.toString());
        connectionManager.disconnect(ConnectionManagerSM.Action.DISABLE, false, 1);
        return true;
    }
    /**
     * Internal disconnect using the SUSPEND action. Auto-connect is suspended only when
     * keepAutoconnectActive is false, and both the flag and the extras are passed on. It returns
     * true once the disconnect is requested.
     */
    public synchronized boolean disconnect (WifiNetworkInfo network, boolean keepAutoconnectActive,Object extras ) throws SMCException
    {
        if ( null == network) {
            Log.e(TAG, "Cannot disconnect from null network!");
            return false;
        }
        if (!keepAutoconnectActive)
            connectionWatchdog.suspendAutoConnect(true);
        Log.i(TAG, "Disconnect called form internal " + network.toString());
        connectionManager.disconnect(ConnectionManagerSM.Action.SUSPEND, keepAutoconnectActive,extras);
        return true;
    }
    /**
     * Same as the overload above, without a network argument or null check.
     */
    public synchronized boolean disconnect (boolean keepAutoConnectActive,Object extras ) throws SMCException
    {
        Log.i(TAG, "Disconnect called");
        if (!keepAutoConnectActive)
            connectionWatchdog.suspendAutoConnect(true);
        connectionManager.disconnect(ConnectionManagerSM.Action.SUSPEND, keepAutoConnectActive,extras);
        return true;
    }

    /**
     * Only writes the UserPref setting and always returns true; it does not start or suspend the
     * auto-connect processor.
     */
    @Override
    public synchronized boolean enableAutoConnect (boolean enable )
    {
        Log.i(TAG, String.format("Enable AutoConnect = %s", enable));
        UserPref userPref = UserPref.getInstance(appContext);
        userPref.setAutoconnect(enable);
        return true;
    }
    /**
     * Prefers the active Wi-Fi network, then a mobile data network, and stores whichever is found
     * as currentNetwork. When neither exists, it falls back to a clone of whatever currentNetwork
     * already held, which may come from an earlier update. Callers get either a clone or null.
     */
    @Override
    public synchronized ActiveNetwork getActiveNetwork() {
        ActiveNetwork node = null;
        WiFiNetwork activeWifi = networkService
                .getActiveNetwork();

        if (activeWifi != null) {
            node = new WifiNetworkInfo(activeWifi);
            currentNetwork = node;
        } else {
            MdsNetwork cellularNetwork = networkService
                    .getMdsNetwork();
            if (cellularNetwork != null) {
                node = new CellularNetwork(cellularNetwork);
                currentNetwork = node;
            }
        }

        if (currentNetwork != null)  {
            node = currentNetwork.clone();
        }

        return node;
    }
    /**
     * Refreshes from the live connection first, then captures the cached codes together with a
     * clone of the current network. The refresh can queue connection listener callbacks; see
     * refreshActiveConnection.
     */
    @Override
    public synchronized ConnectionStatus getConnectionState(){
        refreshActiveConnection();
        ActiveNetwork clonedActiveNetwork = currentNetwork != null ? currentNetwork.clone() : null;
        ConnectionStatus status =
                new ConnectionStatus( clonedActiveNetwork,
                                          lastConnectionState,
                                          lastConnectionMode,
                                          lastErrorCode, lastExtras);
        Log.d(TAG,
           String.format("Current Connection state : ActiveNetwork = %s , ConnectionState = %s, ErrorCode = %s",
           (status.getActiveNetwork() == null ? "" : status.getActiveNetwork()), lastConnectionState, lastErrorCode));
        return status;
    }

    /**
     * Applies matching data from the list snapshot to network through
     * ConnectionMappings.applyCredential under networksLock, then returns that same object.
     */
    @Override
    public WiFiNetwork getNetwork(WiFiNetwork network) {
        if (networkListSnapshot == null) return network;

        synchronized (networksLock) {
            ConnectionMappings.applyCredential(networkListSnapshot.getNetworkList(), network);
            return network;
        }
    }

    @Override
    public synchronized NetworkSnapshot getNetworks()
    {
        return networksSnapshot.clone();
    }

    /**
     * Returns the cold networks merged with the snapshot's list by
     * ConnectionMappings.mergeCredentials under networksLock, or the input list as it is while the
     * snapshot is null.
     */
    @Override
    public List<WiFiNetwork> getSortedNetworks(List<WiFiNetwork> coldNetworks)
    {
        if (networkListSnapshot == null) return coldNetworks;

        synchronized (networksLock) {
            return ConnectionMappings.mergeCredentials(networkListSnapshot.getNetworkList(), coldNetworks);
        }
    }

    /**
     * Starts an auto connection only after the EnvironmentMonitor reports the active interface
     * free. Otherwise it sets and broadcasts no-connect reason 3 and returns false. It needs
     * qoeHandler, which exists only between a successful provisioning callback and the next
     * onSuspendState.
     */
    synchronized boolean initiateConnectionInternal(EnumConnectionMode connectionMode, WiFiNetwork wiFiNetwork) {

        if (!qoeHandler.checkActiveInterfaceFreeOrNot()) {
            Log.i(TAG, "Active interface in use, will not auto-connect now");
            wiFiNetwork.setNoConnectReason(3);
            broadcastNoConnectReason(3);
            return false;
        }
        // Recorded before initiating, so getConnectionMode reports the new mode even if
        // initiateConnection fails.
        this.connectionMode = connectionMode;
        broadcastNoConnectReason(-1);
        Log.i(TAG, String.format("InitiateConnection to network %s", wiFiNetwork.getSSID()));
        return connectionManager.initiateConnection(connectionMode, wiFiNetwork);
    }

    /**
     * Always false on Android Q and later. On earlier versions it is true when the state machine
     * finds a saved configuration for the SSID and capabilities.
     */
    public boolean hasSavedWifiConfigurations(String ssid, String capabilities) {
        boolean retVal;

        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            return false;
        }else {
            retVal = null != connectionManager.findWifiConfiguration(ssid, capabilities);
        }

        return retVal;
    }

    /**
     * Gatekeeper for auto connections. An existing Wi-Fi connection refuses with reason 14. An
     * active or pre-connect phase refuses with reason -1. Only after both checks does
     * initiateConnectionInternal run its own interface check. Connected is tested before
     * connecting, which decides the reason reported.
     */
    synchronized boolean tryInitiateConnection(EnumConnectionMode connectionMode, WiFiNetwork wiFiNetwork) {

        if (isAlreadyConnected()) {
            Log.d(TAG, "Already connected, connection to this network can't be initiated");
            broadcastNoConnectReason(14);
            return false;
        }
        if ( isConnecting())
        {
            Log.d(TAG, "In connecting phase, connection to this network can't be initiated");
            broadcastNoConnectReason(-1);
            return  false;
        }
        return initiateConnectionInternal(connectionMode, wiFiNetwork);
    }

    public boolean isAutoConnectEnabled()
    {
        return Config.getInstance(appContext).isAutoConnect();
    }

    EnumConnectionMode getConnectionMode()
    {
        return connectionMode;
    }
    /**
     * True while Wi-Fi is active or the state machine is in its pre-connect phase.
     */
    boolean isConnecting()
    {
        return connectionManager.isWifiActive() || connectionManager.isPreConnectPhase();
    }
    /**
     * Runs on this handler thread for each event posted by the receivers; events of any other type
     * are ignored.
     */
    @Override
    protected void onEvent( iPassHandlerThread.AbstractEvent event)
    {
        if (event instanceof ConnectionEvent) {
            ConnectionEvent connEvent = (ConnectionEvent) event;
            handleConnectionEvent(connEvent);
        }
        else if (event instanceof AvailableNetworksEvent) {
            AvailableNetworksEvent networksEvent = (AvailableNetworksEvent) event;
            handleAvailableNetworks(networksEvent);
        }
        else if (event instanceof  WifiStateChangedEvent) {
            handleWifiStateChanged((WifiStateChangedEvent) event);
        }
        else if (event instanceof RssiChangedEvent) {
            handleRssiChanged((RssiChangedEvent) event);
        }
    }
    /**
     * Sets up connection handling after provisioning and ignores anything but a completed,
     * successful run. A run that is not at startup first removes all Wi-Fi suggestions, so the
     * saves below start from an empty suggestion set. When not suspended, it saves or removes
     * profiles depending on auto-connect and credential state, prunes saved EAP networks, swaps in
     * a fresh EnvironmentMonitor, starts the auto-connect processor, subscribes the account
     * receivers once and refreshes the connection state. When suspended, it removes every profile
     * and suggestion instead.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();
        if( operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED &&
                result == ProvisionManager.ProvisionResult.SUCCESS)
        {
             if (!event.isStartUp())
             {
                 // clean up wifi suggestions on profile update
                 Log.i(TAG, "removed all WiFi suggestions on profile update");
                 connectionManager.removeAllWifiSuggestions();
             }
             if (!suspended)
             {
                // save non-broadcast networks
                 if ( appContext.getResources().getBoolean(R.bool.save_nb_networks)) saveNonBroadcastNetworks();
                 if (isAutoConnectEnabled()) {
                     if (areCredentialsVerified())
                     {
                         saveEapNetworks();
                         savePasspointNetworks();
                     }
                     else
                         Log.i(TAG, "Non-aca user and credential are not verified");

                 } else {
                     Log.i(TAG, "autoconnect not enabled");
                     removeEapProfiles();
                     removePasspointProfile();
                }
                 // Runs whether auto-connect is on or off, after the saves or removals above.
                 pruneEapNetworks();

                networkController = ConnectionController.getInstance(appContext, this);
                // The old monitor's receivers are unregistered before it is replaced, so repeated
                // provisioning does not leave several monitors registered.
                if (qoeHandler != null)
                    qoeHandler.unregisterReceivers();
                qoeHandler = new EnvironmentMonitor(appContext, this);
                // Called on every successful provisioning that happens while not suspended.
                connectionWatchdog.start();
                connectionManager.registerQoEHandler(qoeHandler);
                connectionManager.registerConnectionSwitchHandler(qoeHandler);
                if (!provisionReceiversSubscribed) {
                    provisionReceiversSubscribed = true;
                    EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class, new AcaSuspendedReceiver());
                    EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class, new AcaReissueReceiver());
                    EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeReceiver());
                    EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, new AuthCheckedReceiver());
                    EventCenter.getInstance().subscribe(ACADeviceRegistrationChangedEvent.class, new DeviceRegistrationReceiver());
                    EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateReceiver());
                }
                // Lets listeners learn about a connection that already existed before setup
                // finished.
                refreshActiveConnection();
            } else {
                 // clean up wifi profiles on suspend
                removeEapProfiles();
                removePasspointProfile();
                connectionManager.removeAllWifiSuggestions();
             }
        }
    }
    /**
     * Clears the suspended flag and resumes the state machine, the network service and the
     * controller. It does not recreate qoeHandler or restart the auto-connect processor; both come
     * only from the next successful onProvisionCallback.
     */
    public void onResumeState()
    {
        suspended = false;
        connectionManager.onResumeState();
        networkService.onResumeState();
        if (null != networkController)
           networkController.onResumeState();
    }
    /**
     * Only the first call after a resume does anything. It suspends the auto-connect processor and
     * its collaborators, drops the EnvironmentMonitor, and removes EAP and Passpoint profiles.
     */
    public void onSuspendState()
    {
        if (!suspended)
        {
            suspended = true;
            connectionWatchdog.suspend();
            connectionManager.onSuspendState();
            networkService.onSuspendState();
            if(null != networkController )
                networkController.onSuspendState();

            if (qoeHandler != null)
            {
                qoeHandler.unregisterReceivers();
                qoeHandler = null;
            }
            removeEapProfiles();
            removePasspointProfile();
        }
    }

    /**
     * Counts only a Wi-Fi connection, as reported by the state machine; mobile data does not
     * count.
     */
    boolean isAlreadyConnected() {
        return connectionManager.isWifiConnected();
    }
    @Override
    public synchronized void registerConnectionListener( ConnectionListener listener)  throws SMCException{
        // Registers with callbacks delivered on the main thread.
        registerConnectionListener(listener, null);
    }

    /**
     * A null listener is ignored. Registering the same listener again replaces its handler and
     * keeps its original place in the LinkedHashMap, so notification order does not change.
     */
    public synchronized void registerConnectionListener( ConnectionListener listener, Handler handler)  throws SMCException
    {
        if ( listener == null) return;

        synchronized (connectionListeners) {
            connectionListeners.put(listener, handler);
        }
    }

    @Override
    public void registerConnectionStatusListener( ConnectionStatusListener listener)
    {
        registerConnectionStatusListener(listener, null);
    }
    /**
     * Same rules as registerConnectionListener: a null listener is ignored, re-registration
     * replaces the handler, and a null handler means the main thread.
     */
    public void registerConnectionStatusListener( ConnectionStatusListener listener, Handler handler)
    {
        if ( listener == null) return;
        synchronized (statusListeners) {
            statusListeners.put(listener, handler);
        }
    }

    @Override
    public void registerNetworksListener( NetworksListener listener)
    {
        registerNetworksListener(listener, null);
    }

    /**
     * Same registration rules as registerConnectionListener.
     */
    public void registerNetworksListener(NetworksListener listener, Handler handler){
        if ( listener == null ) {
            return;
        }
        synchronized (networksListeners) {
            networksListeners.put(listener, handler);
        }
    }
    @Override
    public void registerSignalLevelListener(SignalLevelListener listener)
    {
        registerSignalLevelListener(listener, null);
    }

    /**
     * Same registration rules as registerConnectionListener.
     */
    public void registerSignalLevelListener(SignalLevelListener listener, Handler handler){
        if ( listener == null ) {
            return;
        }
        synchronized (signalLevelListeners) {
            signalLevelListeners.put(listener, handler);
        }
    }

    @Override
    public void registerWifiStateListener( WifiStateListener listener) {
        registerWifiStateListener(listener, null);
    }
    /**
     * Same registration rules as registerConnectionListener.
     */
    public void registerWifiStateListener(WifiStateListener listener, Handler handler){
        if ( listener == null ) {
            return;
        }
        synchronized (wifiStateListeners) {
            wifiStateListeners.put(listener, handler);
        }
    }
    /**
     * Stops future notifications; callbacks already queued on the listener's handler can still
     * run.
     */
    @Override
    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        if ( listener == null) {
            return;
        }
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }
    /**
     * Stops future notifications; already queued callbacks can still run.
     */
    @Override
    public void removeNetworksListener(NetworksListener listener) {
        if ( listener == null) {
            return;
        }
        synchronized (networksListeners) {
            networksListeners.remove(listener);
        }
    }
    @Override
    public void removeSignalLevelListener(SignalLevelListener listener)
    {
        if ( listener == null) {
            return;
        }
        synchronized (signalLevelListeners) {
            signalLevelListeners.remove(listener);
        }
    }
    @Override
    public void removeWifiStateListener(WifiStateListener listener) {
        if ( listener == null) {
            return;
        }
        synchronized (wifiStateListeners) {
            wifiStateListeners.remove(listener);
        }
    }

    /**
     * Retries only when the state machine allows it, and returns false otherwise. The integer mode
     * is turned back into an enum by ConnectionMappings.modeFromCode.
     */
    public synchronized boolean retryConnection( int connectionMode)
    {
        Log.i(TAG, "called retryConnection, connectionMode=", connectionMode );
        boolean bSuccess = false;
        boolean allowed = connectionManager.canRetryConnection();
        if (allowed)
        {
            bSuccess = connectionManager.retryConnection(ConnectionMappings.modeFromCode(connectionMode));
        }
        else
        {
            Log.i(TAG, "Cannot retry connection. Retry connection will only work if network is in an Associated state or behind a Walled garden");
        }
        return bSuccess;
    }

    /**
     * Calls getActiveNetwork on the network service and discards the result, then broadcasts an
     * active scan request without waiting for any result.
     */
    @Override
    public synchronized void startScanForNetworks()
    {
        Log.i(TAG, "Network scan initiated!");
        networkService.getActiveNetwork();
        EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
    }

    /**
     * Delegates to the state machine and returns true whatever the outcome.
     */
    public synchronized boolean switchNetwork( ConnectionManagerSM.Action action, Object extras ) throws SMCException
    {
        Log.i(TAG, "Switch from current network called");
        connectionManager.switchNetwork(action, extras);
        return true;
    }
    // Test connectivity.
    public synchronized void testConnectivity(){
        connectionManager.testConnectivity();
    }
    /**
     * Needs no null check, because removing a null key from the map does nothing.
     */
    @Override
    public synchronized void unregisterConnectionListener( ConnectionListener listener ) throws SMCException
    {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Updates the stored key of a saved network. It is refused on Android Q and later, for a null
     * network, and for an empty SSID or security. The network is resolved again through
     * NetworkService and given the caller's key before the state machine updates it.
     */
    @Override
    public synchronized boolean updateNetworkKey( WifiNetworkInfo network  )
    {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.Q)
        {
            return false;
        }
        if ( null == network) {
            Log.e(TAG, "Cannot update null network!");
            return false;
        }
        Log.i(TAG, String.format("Update network key called for : Ssid = %s , Security = %s",
                network.getSsid(), network.getSecurity()));
        // validate the ssid and security
        if (StringUtil.isNullOrEmpty(network.getSsid()) ||
                StringUtil.isNullOrEmpty(network.getSecurity()))
        {
            return false;
        }
        WiFiNetwork newNetwork = networkService.getNetwork(network.getSsid(), network.getSecurity());
        newNetwork.setPassword(network.getWifiKey());
        boolean success = connectionManager.updateNetworkKey(newNetwork);
        Log.i(TAG, "Update network returned " + success);
        return success;
    }

    /**
     * Queues ping results to every quality listener; because the argument is statically PingStats,
     * Java overload resolution calls onConnectionQualityUpdate(PingStats).
     */
    void notifyLatencyQuality(final PingStats pingStats)
    {
        synchronized (speedTestListeners) {
            Set<ConnectionQualityListener> setListeners = speedTestListeners.keySet();
            for (final ConnectionQualityListener listener : setListeners) {
                Handler handler = speedTestListeners.get(listener);
                if (handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(pingStats);
                    }
                });
            }
        }
    }

    /**
     * Same as notifyLatencyQuality for full speed test results, calling the SMCSpeedTestStats
     * overload.
     */
    void notifySpeedTestStats(final SMCSpeedTestStats testStats)
    {
        synchronized (speedTestListeners) {
            Set<ConnectionQualityListener> setListeners = speedTestListeners.keySet();
            for (final ConnectionQualityListener listener : setListeners) {
                Handler handler = speedTestListeners.get(listener);
                if (handler == null)
                    handler = mainHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(testStats);
                    }
                });
            }
        }
    }

    public interface ConnectionListener
    {
        // onConnection will be called if the status of the default connection changes.
        // @param new connected state of the default connection
        // @param the default active connection info
        public void onConnection(boolean bConnected, ActiveNetwork activeConnection );
    }

    public interface WifiStateListener
    {
        /**
         * Receives the raw radio state taken from OMWiFiStateChangeEvent.
         */
        public void onWiFiRadioStateChanged(int wifiRadioState);
    }

    public interface SignalLevelListener
    {
        /**
         * Receives the level the state machine computed from an RSSI value.
         */
        public void onSignalLevelChanged(int signalLevel);
    }

    public interface ConnectionStatusListener
    {
        // onConnectionStatusChanged will be called if status of the Connection/network interface changes.
        // new connstate and ActiveConnInfo correspond to the new connection state and ActiveConnInfo
        //     - error will be set to a code
        public void onConnectionStatusChanged(int connectionState, int errorCode,
                                              ActiveNetwork activeConnection,
                                              int connectionMode, int networkQuality,  Object extras);
    }

    public interface NetworksListener
    {
        // onNetworksAvailable will be called with the latest network snapshot and the update type code.
        public void onNetworksAvailable(NetworkSnapshot networks, int updateType);
    }

    public interface NetworkListCallback
    {
        // onNetworksAvailable will be called with the list of available networks.
        public boolean onNetworksAvailable(ArrayList<WifiNetworkInfo> coldNetworks);
    }
    // Generic callbacks which yield ConnectionQuality results.
    public interface ConnectionQualityListener
    {
        /**
         * Called with full speed test results through notifySpeedTestStats.
         */
        public void onConnectionQualityUpdate(SMCSpeedTestStats testResults);
        /**
         * Called with latency-only results through notifyLatencyQuality.
         */
        public void onConnectionQualityUpdate(PingStats testResults);
    }
    /**
     * Copies each progress event's fields into a ConnectionEvent and posts it, so the state update
     * runs on this handler thread rather than in the receiver.
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event )
        {
            ConnectionEvent connEvent = new ConnectionEvent(event.getStatus(), event.getNetwork(),
                    event.getConnectionMode(),
                    event.getStatusCode(), event.getAccumulator(), event.getExtras());
            postEvent(connEvent);
        }
    }
    private class AvailableNetworksReceiver extends OMEventReceiver<OMAvailableNetworksEvent> {
        @Override
        public void onEvent(OMAvailableNetworksEvent networks)
        {
            // The collection is cloned before posting, so later changes the sender makes do not
            // reach the queued event.
            NetworkCollection coldNetworks = networks.getNetworkList().clone();
            AvailableNetworksEvent networksEvent = new AvailableNetworksEvent(networks.getUpdateType(), coldNetworks);
            postEvent(networksEvent);
        }
    }

    private class WifiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent> {
        @Override
        public void onEvent( OMWiFiStateChangeEvent event )
        {
            WifiStateChangedEvent stateEvent = new WifiStateChangedEvent(event.getPreviousWiFiState(),event.getCurrentWiFiState());
            postEvent(stateEvent);
        }
    }
    private class WifiRssiReceiver extends OMEventReceiver<OMWiFiRssiEvent> {
        @Override
        public void onEvent( OMWiFiRssiEvent rssiEvent )
        {
            RssiChangedEvent rssiEventObj = new RssiChangedEvent(rssiEvent.getRssi());
            postEvent(rssiEventObj);
        }
    }

    /**
     * Acts only on status code 1; a null event or any other code is dropped. Mobile data results
     * also go to the EnvironmentMonitor when one exists. All quality listeners are then notified:
     * latency-only runs as PingStats, other runs as full statistics.
     */
    private class SpeedTestReceiver extends OMEventReceiver<OMSpeedTestCompleteEvent> {
        @Override
        public void onEvent( OMSpeedTestCompleteEvent testResults )
        {
            // NOP for invalid data
            if (testResults == null || testResults.getStatusCode() != 1 )
                return;
            // getActiveNetwork is synchronized and also updates currentNetwork as a side effect.
            ActiveNetwork network = SmcConnectionManager.this.getActiveNetwork();
            if (network != null && network instanceof CellularNetwork && qoeHandler != null)
            {
                qoeHandler.onSpeedTestComplete(testResults, (CellularNetwork)network);
            }
            Log.i(TAG, "Received successful test completed posting Connection Quality Result");
            if (testResults.getTestMode() ==
                    ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY)
            {
                notifyLatencyQuality((PingStats) testResults.getSMCSpeedTestStats());
            }else {
                notifySpeedTestStats(testResults.getSMCSpeedTestStats());
            }
        }
    }

    /**
     * A checked, valid credential saves EAP and Passpoint profiles again when auto-connect is on
     * and areCredentialsVerified passes. Any other result, including a credential that was not
     * checked, removes those profiles.
     */
    private class AuthCheckedReceiver extends OMEventReceiver<OMAuthCheckedEvent> {
        @Override
        public void onEvent( OMAuthCheckedEvent event )
        {
            if (event.isCredentialsChecked() && event.isValidCredential())
            {
                if (isAutoConnectEnabled() && areCredentialsVerified())
                {
                    saveEapNetworks();
                    savePasspointNetworks();

                } else {
                    Log.i(TAG, "Non-aca user and credential are not verified");
                }
            } else {
                Log.i(TAG, "Credentials are not valid removing network profiles");
                removeEapProfiles();
                removePasspointProfile();
            }
        }
    }
    /**
     * A change of domain, prefix or password removes EAP and Passpoint profiles, whose saved
     * credentials were derived from the old account. A null params object or any other change
     * leaves them in place.
     */
    private class AccountChangeReceiver extends OMEventReceiver<OMAccountChangeEvent> {
        @Override
        public void onEvent( OMAccountChangeEvent event )
        {
            AccountChangeParams params = event.getAccountChangeParams();
            if (params != null && (params.DomainChanged ||
            params.PrefixChanged || params.PasswordChanged))
            {
                Log.i(TAG, "account changed (domain/prefix changed), remove the networks profile");
                removeEapProfiles();
                removePasspointProfile();
            }
        }
    }
    // Saves the passpoint networks again after a successful ACA reissue.
    private class AcaStateReceiver extends OMEventReceiver<OMAcaStateChangeEvent> {
        @Override
        public void onEvent( OMAcaStateChangeEvent event )
        {
            // A null event is ignored, and any state other than reissue success leaves profiles
            // untouched; savePasspointNetworks still applies its own per-entry auto-connect
            // checks.
            if ( event != null)
            {
                OMAcaStateChangeEvent.AcaStateType state = event.getAcaState();
                if (state == OMAcaStateChangeEvent.AcaStateType.aca_reissue_success)
                {
                    Log.i(TAG,"received  AcaStateType = ", state);
                    savePasspointNetworks();
                }
            }
        }
    }
    /**
     * Removes only EAP profiles; Passpoint profiles stay, and AcaStateReceiver saves them again
     * after a successful reissue.
     */
    private class AcaReissueReceiver extends OMEventReceiver<OMRequestAcaReissueEvent> {
        @Override
        public void onEvent( OMRequestAcaReissueEvent event )
        {
            Log.i(TAG, "Received Aca reissue Event, removing the networks profile");
            removeEapProfiles();
        }
    }

    /**
     * Removes EAP and Passpoint profiles; the auto-connect processor itself is not suspended here.
     */
    private class AcaSuspendedReceiver extends OMEventReceiver<OMAcaSuspendedEvent> {
        @Override
        public void onEvent( OMAcaSuspendedEvent suspendedEvent)
        {
            Log.i(TAG, "Received Aca Suspended Event, removing the networks profile");
            removeEapProfiles();
            removePasspointProfile();
        }
    }
    private class DeviceRegistrationReceiver extends OMEventReceiver<ACADeviceRegistrationChangedEvent>
    {
        @Override
        public void onEvent( ACADeviceRegistrationChangedEvent deviceChangeEvent)
        {
            // A null event or any other device status leaves the profiles in place.
            if (deviceChangeEvent != null) {
                // 2: unregistered, 3: suspended
                if (deviceChangeEvent.getDeviceStatus() == 2
                    || deviceChangeEvent.getDeviceStatus() == 3)
                {
                    Log.i(TAG, "ACADeviceRegistrationChangedEvent received with UNREGISTERED/SUSPENDED, removing network profile");
                    removeEapProfiles();
                    removePasspointProfile();
                }
            }
        }
    }
}
