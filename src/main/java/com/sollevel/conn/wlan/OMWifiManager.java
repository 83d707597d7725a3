/*
 * Connects the device to one given access point through Android's WifiManager and reports each
 * step of that attempt as WifiLinkEvent objects passed to the IWifiLinkNotification callback.
 * connect() adds or reuses a saved WifiConfiguration, enables it and arms a handler timeout. Once
 * initialize() has subscribed three receivers to EventCenter, Wi-Fi, network and supplicant state
 * events flow into onWifiStateChanged, onNetworkStateChanged and onSupplicantStateChanged, which
 * turn them into connecting, authenticating, IP, connected, disconnected and failure events. These
 * paths share mLastConnectingNetwork, the last detailed and supplicant states and the
 * mIsConnecting, mAssociated and mIsConnectionTimeout flags, and each handler compares the new
 * state with the previous one. The saved-configuration, network-suggestion and Passpoint methods
 * choose different platform calls by API level, and suggestions exist only from Android 10 on.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.autoconnect.NetworkConfigStore;
import com.sollevel.R;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.data.WifiSuggestionData;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Wraps Android's WifiManager and establishes a Wi-Fi connection to a
 * selected access point. It does not decide which access point to connect to.
 */
public class OMWifiManager
{
    public static final int MAX_SIGNAL_LEVELS = 4;
    public static final String UNKNOWN_SSID = "<unknown ssid>";
    public static final int STATUS_NETWORK_SUGGESTIONS_SUCCESS = 0;
    public static final int STATUS_NETWORK_SUGGESTIONS_ERROR = 1;
    public static final int STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL = 2;

    private static final String TAG = "OM.WifiManager";
    /**
     * Bit flags for addConfiguration, combined with OR: connect passes 0 (add only), updatekey
     * passes ADD_CONFIGURATION_ENABLE and saveConfiguration passes ADD_CONFIGURATION_SAVE.
     */
    private static final int ADD_CONFIGURATION_ENABLE = 0x1;
    private static final int ADD_CONFIGURATION_SAVE = 0x2;
    /**
     * checkSsidChange does not record a current BSSID that equals this string.
     */
    private static final String INVALID_BSSID = "00:00:00:00:00:00";
    /**
     * Once mNextHighestPriority grows past this value, getNextHighestPriority renumbers the
     * priorities from zero through shiftPriorities.
     */
    private static final int HIGHEST_PRIORITY_MAX_VALUE = 99999;
    /**
     * Delay before MyHandler reports a failed attempt; setConnectionTimeOut uses the 60 second
     * value only for 802.1X networks whose record comes from the directory.
     */
    private static final int MAX_CONNECT_TIMEOUT = 30000; // 30 seconds (30,000 ms)
    private static final int MAX_EAP_CONNECT_TIMEOUT = 60000; //60 seconds
    /**
     * The message "what" code posted to mHandler; removeConnectionTimeout clears every pending
     * message with this code.
     */
    static final int MESSAGE_CONNECTION_TIMEOUT = 2;

    /**
     * Every WifiLinkEvent goes to this callback through notifyWifiStateMachine; when it is null
     * the events are dropped.
     */
    private IWifiLinkNotification mNotifyCallback;
    private WifiManager mWifiManager;
    private WiFiSupplicantStateChangeReceiver mSupplicantStateChangeReceiver;
    private WiFiStateChangeReceiver mWiFiStateChangeReceiver;
    private WiFiNetworkChangeReceiver mWiFiNetworkChangeReceiver;
    /**
     * Set by connect once the first enable succeeds. isAddedConfigurationFound reads it, and
     * setHighestPriority overwrites its networkId and priority.
     */
    private WifiConfiguration mAddedConfiguration;
    /**
     * The network that every outgoing link event is built from. connect and checkSsidChange
     * replace it, and disconnect paths clear it, so an empty SSID here blocks connecting and IP
     * events.
     */
    private WiFiNetwork mLastConnectingNetwork;

    /**
     * The previous states are kept so that transitions can be detected: a repeated CONNECTED, a
     * disconnect while obtaining an IP address, a disconnect right after the four-way handshake,
     * and the first Wi-Fi state seen (still UNKNOWN).
     */
    private EnumWifiNetworkDetailedState mLastDetailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
    private EnumSupplicantState mLastSupplicantState = EnumSupplicantState.UNINITIALIZED;
    private int mLastWifiState = WifiManager.WIFI_STATE_UNKNOWN;

    private EventCenter mEventCenter;
    /**
     * Counter handed out by getNextHighestPriority; shiftPriorities resets it to zero before it
     * renumbers.
     */
    private int mNextHighestPriority;
    private Context mContext;
    public WifiLockManager mWifiFullPowerLock;
    public WifiLockManager mWifiScanOnlyLock;
    /**
     * Set at the start of each connect; for 10 seconds after it, isConnectedOrConnecting reports
     * true.
     */
    private long mLastConnectTime = 0L;

    private List<WiFiNetwork> mApScanList = new ArrayList<WiFiNetwork>();
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so
     * connection timeouts are delivered on that thread.
     */
    private Handler mHandler = new MyHandler();
    /**
     * mAssociated is set on LINK_CONNECTED and cleared on disconnect or failure.
     * mIsConnectionTimeout is set when the timeout fires, which stops a later disconnect from
     * reporting a second IP failure. mIsConnecting marks an attempt in progress.
     */
    private boolean mAssociated = false;
    private boolean mIsConnectionTimeout = false;
    private boolean mIsConnecting = false;
    /**
     * Stays null until setNetworkConfigStore is called; while it is null,
     * delete(WifiConfiguration, boolean) removes networks without asking the store.
     */
    private NetworkConfigStore mNetworkConfigStore;
    /**
     * Created only on Android 10 and later; the suggestion wrappers below return -1, false or null
     * when it is missing.
     */
    private WifiSuggestionsManager mWifiSuggestionsManager;

    public OMWifiManager(Context context, IWifiLinkNotification notify)
    {
        // The receivers are only created here; no events arrive until initialize subscribes them.
        Log.i(TAG, String.format("constructor %d", hashCode()));
        mContext            = context;
        mNotifyCallback     = notify;
        mWifiManager        = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Starts with an empty SSID, so connecting and IP events stay suppressed until connect or
        // checkSsidChange supplies a real network.
        mLastConnectingNetwork = new WiFiNetwork("","","",0,0.0,"");
        mEventCenter        = EventCenter.getInstance();

        mWiFiStateChangeReceiver= new WiFiStateChangeReceiver();
        mWiFiNetworkChangeReceiver = new WiFiNetworkChangeReceiver();
        mSupplicantStateChangeReceiver = new WiFiSupplicantStateChangeReceiver();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mWifiSuggestionsManager = WifiSuggestionsManager.getInstance(context);
    }

    /**
     * Needs the WifiManager fetched by the constructor to create the two locks, then starts event
     * delivery; uninitialize undoes only the subscriptions.
     */
    public void initialize()
    {
        Log.i(TAG, "initialize");
        mWifiFullPowerLock = new WifiLockManager(WifiManager.WIFI_MODE_FULL);
        mWifiScanOnlyLock = new WifiLockManager(WifiManager.WIFI_MODE_SCAN_ONLY);

        mEventCenter.subscribe(OMWiFiStateChangeEvent.class, mWiFiStateChangeReceiver);
        mEventCenter.subscribe(OMWiFiNetworkChangedEvent.class, mWiFiNetworkChangeReceiver);
        mEventCenter.subscribe(OMWiFiSupplicantStateEvent.class, mSupplicantStateChangeReceiver);
    }

    public void uninitialize()
    {
        Log.i(TAG, "uninitialize");
        mEventCenter.unsubscribe(mWiFiStateChangeReceiver);
        mEventCenter.unsubscribe(mWiFiNetworkChangeReceiver);
        mEventCenter.unsubscribe(mSupplicantStateChangeReceiver);
    }

    /**
     * Implemented by the owner of this object; it receives every link event synchronously from
     * notifyWifiStateMachine.
     */
    interface IWifiLinkNotification
    {
        void onWifiLinkNotification(WifiLinkEvent event);
    }
    /**
     * Attempt connection to a particular access point. Will fail if
     * password/key is not available.
     */
    public boolean connect(WiFiNetwork accessPt, Credentials credentials)
    {
        // Any pending timeout from an earlier attempt is removed first and LinkInitiatedEvent is
        // sent before any platform call. Returns false only when a configuration cannot be added
        // or the first enable fails; a missing key returns true after WifiKeyRequiredEvent.
        boolean success = true;
        Log.logDiagInfoEx(TAG, "Association to " + accessPt.toString() + " started");
        //Remove the timeout messages if already called
        removeConnectionTimeout();

        // send a link initiated event
        notifyWifiStateMachine(new LinkInitiatedEvent(accessPt));
        //Store the last connecting network
        mLastConnectingNetwork  = accessPt.clone();
        // The clone of accessPt stored just above becomes the subject of every later state event,
        // and this timestamp opens the 10 second window used by isConnectedOrConnecting.
        mLastConnectTime = System.currentTimeMillis();
        // Without this reset, a CONNECTED left over from the previous attempt would make the new
        // CONNECTED look like a duplicate, and a stale OBTAINING_IPADDR could cause a false IP
        // failure.
        resetLastDetailedState();

        // Matches on both the quoted SSID and the security string, so a saved configuration with
        // the same SSID but different security is not reused.
        WifiConfiguration myConfig = findWifiConfiguration(accessPt.getSSID(), accessPt.getSecurity());

        if (myConfig != null) {
            Log.v(TAG, " WiFiManager::connectToNetwork. Found configured network " + this.toString(myConfig));
        }

        // For broadcast directory networks the saved configuration is deleted so that a new one is
        // added with the current credentials. Below Android M it is dropped even if deletion
        // fails; from M on it is dropped only when delete reports success, otherwise it is reused.
        if (accessPt.mNwRec != null
            && accessPt.mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY
            && accessPt.mNwRec.getBroadcast())
        {
            // delete the saved configuration so that a new one is added
            if(delete(accessPt, false)
               || DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.M)
                myConfig = null;
        }

        // No configuration can be reused, so one must be built, and a pre-shared-key network then
        // needs a key.
        if (myConfig == null)
        {
            //need credentials for authen
            if(!isPskAvailable(accessPt))
            {
                // No timeout is armed on this path; the state machine is expected to obtain the
                // key and call connect again.
                notifyWifiStateMachine(new WifiKeyRequiredEvent(accessPt));
                return true;
            }

            // Flags 0 only add the network; enabling happens below through the same two-step
            // sequence used for reused configurations.
            myConfig = addConfiguration(accessPt, 0, credentials);

            if(myConfig == null)
            {
                Log.e(TAG, "WiFiManager::connectToNetwork. Config is still null, even after attempting to add configuration.");
                //fail to connect
                sendAssociationFailedEvent(mLastConnectingNetwork.clone());
                // A configuration that cannot be added is reported as an association failure,
                // built from the stored clone rather than accessPt.
                return false;
            }
        }
        else //configuration already exist
        {
            // A reused configuration supplies the id that managerEnableAcessPt reads from
            // accessPt.mNetworkID.
            accessPt.mNetworkID = myConfig.networkId;
        }

        /*
         * enables the network without disabling the others.
         * If it returns false, we could not enable the network.
         */
        if (managerEnableAcessPt(accessPt, false))
        {
            // Stored before setHighestPriority runs, which writes into this object, so it must not
            // be null there.
            mAddedConfiguration = myConfig;
            // The timeout is armed only after the first enable was accepted; a failed enable
            // reports the failure at once instead.
            setConnectionTimeOut(accessPt);

            // Priority ordering is applied only below Android O.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                setHighestPriority(accessPt);

            Log.i(TAG, "Configuration got : " + this.toString(myConfig));

            // Saves the configuration below Android 10 (a no-op from 10 on), then enables again
            // with disableOthers true so the platform prefers this network.
            managerSaveConfiguration();
            // enable the network again, this time disabling all others
            boolean result = managerEnableAcessPt(accessPt, true);
            // A failed second enable is only logged; connect still returns true and relies on the
            // timeout or state events.
            if (!result)
            {
                Log.e(TAG, "Could not enable network ID " + accessPt.mNetworkID);
            }
            Log.i(TAG, " Enabled network " + accessPt.mNetworkID);
            mIsConnecting = true;
        }
        else
        {
            Log.e(TAG, "WiFiManager::connectToNetwork. Could not enable network ID " + accessPt.mNetworkID);
            // Below Android M this branch runs when enableNetwork returns false; from M on
            // managerEnableAcessPt returns true, so it is not reached.
            success = false;
            //Send a fake association failed event
            sendAssociationFailedEvent(mLastConnectingNetwork.clone());
        }

        return success;
    }

    public boolean enableWiFi(boolean enable)
    {
        boolean ret  =  mWifiManager.setWifiEnabled(enable);
        Log.i(TAG, String.format("%s Wi-Fi returned: %s",
                (enable) ? "Enable" : "Disable",
                (ret) ? "success" : "failed - maybe in same state"));
        return ret;
    }

    public boolean isWifiEnabled()
    {
        return mWifiManager.isWifiEnabled();
    }

    /*
     * Handles Wi-Fi state changes (enabled, disabled, ...) received through the event center.
     */
    private void onWifiStateChanged(int wifiState, int previousWifiState)
    {
        // Runs for each OMWiFiStateChangeEvent; mLastWifiState holds the state from before this
        // event.
        Log.i(TAG, "Received Wi-Fi status changed from " + getHumanReadableWifiState(previousWifiState) +
                       " to " + getHumanReadableWifiState(wifiState));

        if (wifiState == WifiManager.WIFI_STATE_ENABLED)
        {
            // mLastWifiState is UNKNOWN only before the first event, so the first ENABLED after
            // subscription does not trigger a scan; later transitions to ENABLED on Android P and
            // above force one.
            if(mLastWifiState != WifiManager.WIFI_STATE_UNKNOWN
               && (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.P))
            {
                //issue startScan to force a scan
                boolean ret = WifiUtil.getsInstance(mContext).startScan();
                Log.i(TAG, "startScan returned" , ret);
            }
        }
        else if (wifiState == WifiManager.WIFI_STATE_DISABLED)
        {
            Log.i(TAG, "WIFI disabled - sending LinkDisconnected");

            // As with scanning, the first event seen after subscription does not report a
            // disconnect; later a DISABLED state ends any attempt for the stored network.
            if (mLastWifiState != WifiManager.WIFI_STATE_UNKNOWN){
                LinkDisconnectedEvent e = new LinkDisconnectedEvent(mLastConnectingNetwork.clone());
                mIsConnecting = false;
                notifyWifiStateMachine(e);
            }
            Log.i(TAG, "WIFI disabled");
        }
        // Recorded last, so the checks above compare against the state from before this event.
        mLastWifiState = wifiState;
    }

    //Maps the WifiManager state constants to printable values
    public static String getHumanReadableWifiState(int state)
    {
        // Any value without a case, such as a new platform constant, yields "Some other state!".
        String ret = "";
        switch(state)
        {
            case WifiManager.WIFI_STATE_DISABLING:
                ret = "WIFI_STATE_DISABLING";
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                ret = "WIFI_STATE_DISABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                ret = "WIFI_STATE_ENABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                ret = "WIFI_STATE_ENABLED";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                ret = "WIFI_STATE_UNKNOWN";
                break;
            default:
                ret = "Some other state!";
                break;
        }
        return ret;
    }

    /**
     * Runs for each OMWiFiNetworkChangedEvent. For states other than disconnected, disconnecting
     * or failed, checkSsidChange may first replace mLastConnectingNetwork and emit its own
     * disconnect and connecting events before the switch below acts.
     */
    private void onNetworkStateChanged(EnumWifiNetworkDetailedState detailedState, String bssid, NetworkInfo info)
    {
        Log.i(TAG, "onNetworkStateChanged", " BSSID: ", bssid, " detailed state: ", detailedState);

        if(!isDisconnectedOrDisconnecting(detailedState)) {//disconnected events do not have ssid in their bundle so don't check it
            // check for ssid change, which can happen within broadcast receiver
            checkSsidChange(bssid, info);
        }

        switch (detailedState)
        {
        // Connecting is reported only for a known network; an empty SSID appears when Wi-Fi was
        // disabled mid-attempt and the network was cleared.
        case LINK_CONNECTING:
            //In case where the wifi is disabled while trying to connect, last_ssid could be null
            //Don't send out connecting events in that scenario
             if (!isSsidEmpty(mLastConnectingNetwork.getSSID()))
            {
                notifyWifiStateMachine(new LinkConnectingEvent(mLastConnectingNetwork.clone()));
                mIsConnecting = true;
            }
            break;

        case LINK_AUTHENTICATING:
            notifyWifiStateMachine(new LinkAuthenticatingEvent(mLastConnectingNetwork.clone()));
            break;

        case LINK_OBTAINING_IPADDR:
            Log.i(TAG, "obtaining ip address");
            //In case where the wifi is disabled while trying to connect, last_ssid could be null
            //Don't send out connecting events in that scenario
            if (!isSsidEmpty(mLastConnectingNetwork.getSSID()))
            {
                notifyWifiStateMachine(new ObtainIPAddrEvent(mLastConnectingNetwork.clone()));
            }
            break;

        // mIsConnecting is cleared even for a repeated CONNECTED. Two CONNECTED states in a row
        // produce one LinkConnectedEvent, because the second compares equal to mLastDetailedState.
        case LINK_CONNECTED: // connected to AP
            mIsConnecting = false;
            if (mLastDetailedState == EnumWifiNetworkDetailedState.LINK_CONNECTED)
            {
                Log.i(TAG, "ignoring duplicate CONNECTED state");
            }
            else
            {
                // Removes the timeout so it cannot report a failure after the link is up;
                // mAssociated lets a later disconnect be reported even when no attempt is in
                // progress.
                mAssociated = true;
                //notifyWifiStateMachine LinkConnected
                removeConnectionTimeout();
                LinkConnectedEvent connectedEvent = new LinkConnectedEvent(mLastConnectingNetwork.clone());
                notifyWifiStateMachine(connectedEvent);
            }
            break;
        //Do nothing for these cases
        case LINK_SCANNING:
        case VERIFYING_POOR_LINK:
        case UNKNOWN:
            // The early return skips the state update at the end, so OBTAINING_IPADDR survives
            // scanning or unknown states. For example OBTAINING_IPADDR, SCANNING, DISCONNECTED
            // still reports LinkIPFailedEvent.
            if (mLastDetailedState == EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR)
            {
                return;
            }
            break;

        case LINK_DISCONNECTING:
            WifiLinkEvent ev = new LinkDisconnectingEvent(mLastConnectingNetwork.clone());
            notifyWifiStateMachine(ev);
            break;

        // A disconnect while an IP address was being obtained is reported as an IP failure first,
        // unless the timeout already reported it, and then as a disconnect.
        case LINK_FAILED:
        case LINK_DISCONNECTED: // disconnected from AP
            //Issue Dhcp fail followed by Link disconnected.
            removeConnectionTimeout();
            if ((mLastDetailedState == EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR)
                 && !mIsConnectionTimeout)
            {
                Log.e(TAG, "failed to obtain ip!");
                notifyWifiStateMachine(new LinkIPFailedEvent(mLastConnectingNetwork.clone()));
            }

            // Lollipop-and-later 802.1X networks are skipped here because onSupplicantDisconnected
            // reports their disconnect; otherwise LinkDisconnectedEvent goes out only when an
            // attempt was running or the link had been up.
            if((mIsConnecting || mAssociated )
                       && !isLollipopAnd8021x(mLastConnectingNetwork))
            {
                Log.i(TAG,"disconnected from" , mLastConnectingNetwork.mSsid, mLastConnectingNetwork.mBssid);;
                LinkDisconnectedEvent e = new LinkDisconnectedEvent(mLastConnectingNetwork.clone());
                notifyWifiStateMachine(e);
                mLastConnectingNetwork.clear();
                mIsConnecting = false;

            }
            mLastDetailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
            mAssociated = false;
            break;

        default:
            break;
        }

        // Updated after the switch so every case above sees the previous state.
        mLastDetailedState = detailedState;
    }

    public boolean isLollipopAnd8021x(WiFiNetwork accessPt)
    {
        // Without an IpassNwRecord the network is not treated as 802.1X.
        boolean is8021x = ((null != accessPt.mNwRec) && accessPt.mNwRec.is8021X());
        boolean isLollipop = DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;

        return (is8021x && isLollipop ) ;
    }

    /*
     * Supplicant state changed - e.g. associating, authenticating.
     * The event carries the new supplicant state and the supplicant error code.
     */
    public void onSupplicantStateChanged(OMWiFiSupplicantStateEvent e)
    {
        WifiLinkEvent ev;
        // The error code matters only in the DISCONNECTED case, where it separates an 802.1X
        // authentication failure from other disconnects.
        int errorCode   = e.getErrorCode();
        EnumSupplicantState supplicantState = e.getSupplicantState();

        Log.i(TAG, "onSupplicantStateChanged:", "SupplicantState:" ,
                supplicantState.toString(),"EXTRA_SUPPLICANT_ERROR=", errorCode);

        // Passes no BSSID and no NetworkInfo, so an unknown SSID cannot be recovered from the
        // event's extra info on this path.
        if(!isDisconnectedOrDisconnecting(supplicantState)) {//disconnected events do not have ssid in their bundle so don't check it
            // check for ssid change, which can happen within broadcast receiver
            checkSsidChange("", null);
        }

        // Only ASSOCIATING, AUTHENTICATING and DISCONNECTED send events; every other state is just
        // recorded below.
        switch(supplicantState)
        {
            /*Connecting*/
            case ASSOCIATING:
                // Same empty-SSID guard as LINK_CONNECTING, for an attempt cleared after Wi-Fi was
                // disabled.
                if (!StringUtil.isNullOrEmpty(mLastConnectingNetwork.mSsid))
                {
                    ev = new LinkConnectingEvent(mLastConnectingNetwork.clone());
                    notifyWifiStateMachine(ev);
                    mIsConnecting = true;
                }
                break;
            /*Auth*/
            case AUTHENTICATING:
                ev = new LinkAuthenticatingEvent(mLastConnectingNetwork.clone());
                notifyWifiStateMachine(ev);
                mIsConnecting = true;
                break;
            /*Disconnected*/
            case DISCONNECTED:
                onSupplicantDisconnected(errorCode);
                break;
        }

        // Recorded after the switch so onSupplicantDisconnected sees the state that preceded this
        // DISCONNECTED.
        mLastSupplicantState = supplicantState;
    }

    /**
     * Picks at most one event for a supplicant DISCONNECTED: invalid pre-shared key, 802.1X
     * authentication failure, or a Lollipop-and-later 802.1X disconnect. Any other disconnect is
     * left to onNetworkStateChanged, and mIsConnecting keeps its value.
     */
    private void onSupplicantDisconnected(int errorCode)
    {
        Log.i(TAG, "Last Supplicant state:", mLastSupplicantState);

        WifiLinkEvent ev;
        // An attempt without an IpassNwRecord counts as not 802.1X.
        boolean is8021x = mLastConnectingNetwork.mNwRec != null
                            && mLastConnectingNetwork.mNwRec.is8021X();

        /*
        * A disconnect after the 4-way key handshake on a pre-shared key network
        * means the key is invalid. For 8021X networks nothing is reported here.
        */
        if (mLastSupplicantState == EnumSupplicantState.FOUR_WAY_HANDSHAKE)
        {
            // These early returns also leave mIsConnecting unchanged, because the reset at the end
            // is skipped.
            if (mLastConnectingNetwork.mNwRec == null || is8021x)
            {
                return;
            }
            // For example ASSOCIATING, FOUR_WAY_HANDSHAKE, DISCONNECTED on a pre-shared-key
            // network yields WifiKeyInvalidEvent.
            ev = new WifiKeyInvalidEvent(mLastConnectingNetwork.clone());
            notifyWifiStateMachine(ev);
            //Remove timeout if authentication fails
            removeConnectionTimeout();
        }

        //notifyWifiStateMachine the supplicant state for a bad 8021x key
        else if(is8021x && errorCode == WifiManager.ERROR_AUTHENTICATING)
        {
            Log.e(TAG, "8021x authentication failed");
            ev = new LinkAuthenticationFailed(mLastConnectingNetwork.clone());
            notifyWifiStateMachine(ev);
            //Remove timeout if authentication fails
            removeConnectionTimeout();
        }

         //Send link disconnected event if auth fails and 8021x supplicant sends disconnected status

        else if (isLollipopAnd8021x(mLastConnectingNetwork)
                  && !isSsidEmpty(mLastConnectingNetwork.mSsid))
        {
            // Covers 802.1X disconnects that onNetworkStateChanged deliberately does not report,
            // and clears the stored network so that later connecting events are suppressed.
            Log.i(TAG,"disconnected from 8021x network - " , mLastConnectingNetwork.mSsid, mLastConnectingNetwork.mBssid);;
            LinkDisconnectedEvent e = new LinkDisconnectedEvent(mLastConnectingNetwork.clone());
            notifyWifiStateMachine(e);
            mLastConnectingNetwork.clear();
        }
        else
        {
            // Plain disconnects end here without touching mIsConnecting.
            return;
        }

        mIsConnecting = false;
    }

    /**
     * The last matching entry in the platform's list wins. getConfiguredAccessPt returns an empty
     * list on failure, so errors simply give null.
     */
    WifiConfiguration findWifiConfiguration(final String ssid, final String security)
    {
        List<WifiConfiguration> configurations = getConfiguredAccessPt();

        // search from the end of the list
        for (int i = configurations.size() - 1; i >= 0; i--)
        {
            WifiConfiguration candidate = configurations.get(i);
            if (matchesWifiConfiguration(candidate, ssid, security))
            {
                return candidate;
            }
        }
        return null;
    }

    private boolean isSsidEmpty(String ssid)
    {
        return StringUtil.isNullOrEmpty(ssid);
    }

    /**
     * A null configuration or SSID never matches. The stored SSID must equal the plain SSID
     * wrapped in double quotes, so an SSID stored in any other form, such as hex, does not match.
     */
    private boolean isSsidSame(WifiConfiguration config, String ssid)
    {
        // WifiConfiguration.SSID holds the ssid in quotes
        boolean isSsidSame = true;
        if(config == null || config.SSID == null)
        {
            isSsidSame = false;
            Log.e(TAG, "config/ssid is null");
        }
        else
        {
            String prop_ssid = config.SSID;

            // For example ssid Cafe matches a stored SSID of "Cafe" with the quotes.
            isSsidSame = prop_ssid.equals("\"" + ssid + "\"");
        }
        return isSsidSame;
    }
    /*
     * Compare a WifiConfiguration against a SSID and security type.
     *
     * @return true if matching
     */
    private boolean matchesWifiConfiguration(WifiConfiguration config,
                                             String ssid, String security)
    {
        // security must be non-null, since equals is called on it; it must exactly equal one of
        // the strings that getWifiConfigurationSecurity returns, such as "WPA2".
        String cfgsec = getWifiConfigurationSecurity(config);

        return (isSsidSame(config, ssid) && security.equals(cfgsec));
    }

    /*
     *
     * @param config
     *            WifiConfiguration
     * @return: security type of the configuration: Open, WEP, EAP, 8021X, WPA2 or WPA.
     *          If security is not properly determined, returns Open.
     */
    String getWifiConfigurationSecurity(WifiConfiguration config)
    {
        // The order of checks decides the result: key management NONE, then WPA_EAP, then
        // IEEE8021X, then the RSN and WPA protocol bits. A WPA_PSK configuration is classified
        // only by its protocol bits, so WPA_PSK with RSN gives "WPA2".
        String ret = "Open"; //Default security
        if (config.allowedKeyManagement.get(KeyMgmt.NONE))
        {
            // Under NONE, WEP needs a WEP40 or WEP104 group cipher and no CCMP; this can differ
            // from getSecurity(), which tests the SHARED auth algorithm instead.
            if (!config.allowedGroupCiphers.get(GroupCipher.CCMP)
                && ( config.allowedGroupCiphers.get(GroupCipher.WEP40) || config.allowedGroupCiphers.get(GroupCipher.WEP104)))
            {
                ret = "WEP";
            }
            else
                ret = "Open";
        }
        else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
        {
            ret = "EAP";
        }
        else if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
        {
            ret = "8021X";
        }
        else if (config.allowedProtocols.get(Protocol.RSN))
        {
            ret = "WPA2";
        }
        else if (config.allowedProtocols.get(Protocol.WPA))
        {
            ret = "WPA";
        }
        else
        {
            Log.w(TAG, "Unknown security type from WifiConfiguration, falling back on open.");
            ret = "Open";
        }

        return ret;
    }

    /**
     * Builds a log string for a configuration. Networks whose record says they are not 802.1X get
     * the platform toString unchanged, while a missing record takes the masking path. The password
     * is hidden unless logAllCrypto is set, the username is always filtered, and the anonymous
     * identity is hidden only in production builds.
     */
    private String wifiConfigToString(WifiConfiguration config, WiFiNetwork accessPt, Credentials crdntls, boolean logAllCrypto)
    {
        StringBuilder buf = new StringBuilder();

        if ((config == null) || (accessPt == null))
        {
            return "config or accessPt is null";
        }
        String defaultToString = config.toString();

        // since we only care about 802.1x cfg, bail if this wifi config isn't 802.1x
        if (accessPt.mNwRec != null && !accessPt.mNwRec.is8021X())
        {
            Log.i(TAG, "wifiConfigToString(): Not an 802.1x network. "
                    + "Returning WifiConfiguration.toString() AS IS");
            return defaultToString;

        }
        String pwordStr = "";

        if (crdntls != null)
        {
            pwordStr = crdntls.getPassword();
        }

        if (pwordStr == null)
        {
            pwordStr = "";
        }

        // The mask has the same length as the password, for example abc becomes three asterisks,
        // and every occurrence in the string is replaced.
        for (int i = 0; i < pwordStr.length(); i++)
        {
            buf.append('*');
        }

        try {
            // An empty password is not replaced, since replacing an empty string would insert the
            // mask between every character.
            if (!logAllCrypto && (pwordStr.length() > 0))
            {
                Log.i(TAG, "wifiConfigToString(): Modifying WifiConfiguration.toString() for 802.1x");
                defaultToString = defaultToString.replace(pwordStr, buf.toString());
            }

            if (crdntls != null && !StringUtil.isNullOrEmpty(crdntls.getUsername()))
            {
                // replace the username with a filtered form wrapped in delimiters
                String filteredUsername = Util.getLogFilteredString(crdntls.getUsername(), 2);
                filteredUsername = Util.addEncDelimiter(filteredUsername);
                defaultToString = defaultToString.replace(crdntls.getUsername(), filteredUsername);
            }
            // Reads a boolean resource, and the enterpriseConfig getter exists only from API 18
            // on; any exception here is logged and the string masked so far is returned.
            if (mContext.getResources().getBoolean(R.bool.production_build))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    String anonIdentity = config.enterpriseConfig.getAnonymousIdentity();

                    if (!StringUtil.isNullOrEmpty(anonIdentity))
                    {
                        defaultToString = defaultToString.replace(anonIdentity, "*****");
                    }
                }
            }
        }
        catch (Exception e) {Log.e(TAG, e.getMessage());}

        return defaultToString;
    }

    /*
     * Try to enable this access point. From Android M on, the network is enabled asynchronously.
     * @param disableOthers if false, then enable given network leaving others intact
     * @return true if command was given
     */
    private boolean managerEnableAcessPt(WiFiNetwork wifiNw, boolean disableOthers)
    {
        // Below Android M this returns what enableNetwork reports. From M on, enableNetwork runs
        // on its own thread and true only means the request was started, not that it succeeded.
        boolean result = false;

        Log.i(TAG, "NEtwork Id" + wifiNw.mNetworkID);
        if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
        {
            enableNetworkAsync(wifiNw.mNetworkID,disableOthers);
            result =  true;
        }
        else{
            result = mWifiManager.enableNetwork(wifiNw.mNetworkID, disableOthers);
            if(result)
                Log.i(TAG, "Enabled Network Id = " + wifiNw.mNetworkID);
        }

        return result;
    }

    /**
     * Adds and enables a configuration when none matches, otherwise writes the key from accessPt
     * into the existing one, then saves. Afterwards the network id is looked up again; it stays -2
     * when the lookup fails, yet the method still returns true.
     */
    public boolean updatekey(WiFiNetwork accessPt)
    {
        boolean result = false;
        WifiConfiguration config;

        config = findWifiConfiguration(accessPt.getSSID(), accessPt.getSecurity());

        if(config == null)
        {
            config = addConfiguration(accessPt, ADD_CONFIGURATION_ENABLE, null);

            if(config == null)
            {
                Log.e(TAG, "Could not save configuration, call to addConfiguration failed.");
                return result;
            }
        }
        else
        {
            // The configuration returned by the platform is changed in place and then pushed back
            // with updateNetwork, which returns -1 on failure.
            accessPt.updateWifiKey(mContext, config);

            int updatedNetworkId = mWifiManager.updateNetwork(config);

            if(updatedNetworkId == -1)
            {
                Log.e(TAG, "Could not update configuration, call to WifiManager failed.");
                return result;
            }
        }
        result = managerSaveConfiguration();
        if(!result)
        {
            Log.e(TAG, "Could not save configuration, call to WifiManager failed.");
            return false;
        }
        // -2 marks the network as not configured for isConsideredForHighestPriority until the
        // lookup below finds its id.
        accessPt.setNetworkId(-2);
        config = findWifiConfiguration(accessPt.getSSID(), accessPt.getSecurity());
        if (config != null)
        {
            accessPt.setNetworkId(config.networkId);
        }

        return true;
    }

    /**
     * Removes every saved configuration whose SSID matches, whatever its security, then saves.
     * With no match the result depends only on saveConfiguration, which is called directly here on
     * every API level rather than through managerSaveConfiguration.
     */
    public boolean delete(WiFiNetwork accessPt, boolean bStoreCheck)
    {
        boolean ret = false;
        boolean removeConfSuccess = true;
        List<WifiConfiguration> configuredNetworks = getConfiguredAccessPt();

        for(WifiConfiguration wifiConf : configuredNetworks)
        {
            if(isSsidSame(wifiConf, accessPt.getSSID()))
            {
                Log.i(TAG, "Found configured accessPt - " + wifiConf.SSID);
                // the result of the last removal is kept
                removeConfSuccess = delete(wifiConf, bStoreCheck);
                if(removeConfSuccess)
                {
                    Log.i(TAG, String.format("Removed network ID %d %s",
                            wifiConf.networkId, wifiConf.SSID));
                }
                else
                {
                    Log.e(TAG, String.format("FAILED TO REMOVE NETWORK ID %d %s",
                            wifiConf.networkId, wifiConf.SSID));
                }
            }
        }
        boolean isSaved = mWifiManager.saveConfiguration();

        // connect relies on this result; from Android M on it reuses the saved configuration when
        // this is false.
        ret = (removeConfSuccess && isSaved);
        Log.i(TAG, "Removed Config = "+ removeConfSuccess + " ,Saved Config = " + isSaved);

        return ret;
    }
    /**
     * When bStoreCheck is false and a NetworkConfigStore is set, the store may veto the removal,
     * and false is returned without calling the platform. Passing true skips that check.
     */
    public boolean delete(WifiConfiguration config, boolean bStoreCheck)
    {
        boolean ret = false;
        boolean canRemove = true;

        if (mNetworkConfigStore != null
                && !bStoreCheck)
        {
            canRemove = mNetworkConfigStore.canRemoveNetworkConfig(
                        WiFiNetwork.stripSsidQuotes(config.SSID), config.BSSID);
        }
        // guard against a NullPointerException from removeNetwork
        if(canRemove)
        {
            try
            {
                ret = mWifiManager.removeNetwork(config.networkId);
            }
            catch (NullPointerException npe)
            {
                Log.e(TAG, "Exception : " + npe.getMessage());
            }
        }

        return ret;
    }
    /**
     * Adds a new configuration for the access point; optionally enables and saves it.
     */
    private WifiConfiguration addConfiguration(WiFiNetwork accessPt, int flags,
                                               Credentials crdntls)
    {
        // Each call starts from an empty WifiConfiguration that accessPt fills with its SSID,
        // security and credentials.
        WifiConfiguration config = new WifiConfiguration();
        accessPt.updateWifiConfiguration(mContext, config, crdntls);

        Log.i(TAG, "addConfiguration:Updated Configuration " + wifiConfigToString(
                config, accessPt, crdntls, false));
        boolean addConfSuccess = true;
        int networkId = -1;
        try
        {
            // addNetwork returns -1 on failure; a SecurityException leaves networkId at -1, which
            // takes the same path.
            networkId = mWifiManager.addNetwork(config);
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "addNetwork : ", e.getMessage());
        }
        // if something horrible went wrong - return.
        if (networkId == -1)
        {
            config = null;
            addConfSuccess = false;
        }
        else
        {
            // accessPt keeps the new id and its configured mark even if enabling or saving fails
            // below and null is returned.
            config.networkId = networkId;

            Log.i(TAG, "addConfiguration:Network Id from addNetwork " + String.valueOf(config.networkId));
            accessPt.setNetworkId(networkId);
            accessPt.setConfigured(true);

            // Enabling runs first; saving is attempted only if enabling succeeded or was not
            // requested.
            if ((flags & ADD_CONFIGURATION_ENABLE) != 0)
            {
                // enable this config without disabling the others
                if(!managerEnableAcessPt(accessPt, false))//true would disable others
                {
                    addConfSuccess = false;
                }
            }
            if (addConfSuccess && (flags & ADD_CONFIGURATION_SAVE) != 0)
            {
                // save this config, so we don't have to add it again.
                if (!managerSaveConfiguration())
                {
                    addConfSuccess = false;
                }
            }
        }
        if (addConfSuccess)
        {
            Log.i(TAG, "addConfiguration:Returned config "
                    + wifiConfigToString(config, accessPt, crdntls, false));
        }
        else
        {
            config = null;
        }
        return config;
    }

    /*
     * Adds and saves a configuration for the access point with its credentials.
     */
    public boolean saveConfiguration(WiFiNetwork accessPt, Credentials crdntls)
    {
        // Adds and saves but does not enable the network; true means addNetwork succeeded and
        // saving either succeeded or was skipped on Android 10 and later.
        return addConfiguration(accessPt, ADD_CONFIGURATION_SAVE, crdntls) != null;
    }

    /*
     * Saves the Wi-Fi configuration; only saved below Android 10.
     * @return true if saved or not needed
     */
    private boolean managerSaveConfiguration()
    {
        // Callers treat true as success; from Android 10 on nothing is written and true is
        // returned.
        boolean result = true;

        // From API 29 on nothing is saved and true is returned.
        if (DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.Q)
            result = mWifiManager.saveConfiguration();

        return result;
    }

    /*
     * set priority, update supplicant, then save the WifiConfiguration.
     */
    private boolean setHighestPriorityStateAndSave(WiFiNetwork accessPt, WifiConfiguration config)
    {
        // Called only from shiftPriorities, which passes one WifiConfiguration object that is
        // reused for every access point in the loop.
        if (!isConsideredForHighestPriority(accessPt))
        {
            Log.e(TAG, "Could not set highest priority on state because state is not being considered.");
            return false;
        }

        if (config == null)
        {
            config = new WifiConfiguration();
        }

        // Each priority comes from getNextHighestPriority, so consecutive calls after
        // shiftPriorities resets the counter give 0, 1, 2 and so on.
        int oldPriority = config.priority; // to remember in case we can't update the state

        // get highest priority and update config object
        config.priority = getNextHighestPriority();
        config.networkId = accessPt.mNetworkID;
        Log.e(TAG,"Got new priority." + String.valueOf(accessPt.mNetworkID));

        // tell the wifi supplicant about the new config and priority.
        int updateSuccess = mWifiManager.updateNetwork(config);

        // When updateNetwork or the save fails, the config priority is restored and
        // accessPt.mPriority is left unchanged.
        if (updateSuccess == -1)
        {
            config.priority = oldPriority; // update failed - revert the priority
            Log.e(TAG, "Could not set highest priority on state because updating the supplicant network failed.");
            return false;
        }
        // save the configuration, so the new config and priority are stored
        boolean result = true;
        result = managerSaveConfiguration();

        if (!result)
        {
            config.priority = oldPriority; // save failed - revert the priority.
            Log.e(TAG, "Could not set highest priority on state because saving config failed.");
            return false;
        }

        // Written only after both the platform update and the save succeed.
        accessPt.mPriority = config.priority; // store new priority in abstracted state field
        Log.i(TAG, " Set highest priority to " + accessPt.mPriority + " from " + oldPriority);

        return true;
    }

    /**
     * Copies mApScanList and sorts it by ascending mPriority, so the lowest priority is renumbered
     * first and ends lowest. The caller holds the lock on this object.
     */
    private ArrayList<WiFiNetwork> getApsSortedByPrioritySync()
    {
        //clones the mApScanList into an arraylist and sort it
        ArrayList<WiFiNetwork> apList = new ArrayList<WiFiNetwork>(mApScanList.size());

        apList.addAll(mApScanList);

        Collections.sort(apList, new Comparator<WiFiNetwork>()
        {
            @Override
            public int compare(WiFiNetwork ap1, WiFiNetwork ap2)
            {
                return (ap1.mPriority - ap2.mPriority);
            }
        });
        return apList;
    }

    /*
     * Decide whether or not a WiFiNetwork should be included in the calculations of the
     * next highest priority.
     */
    private boolean isConsideredForHighestPriority(WiFiNetwork other)
    {
        /*We dont consider unconfigured networks here
        * as they are assigned ids of -2 or -1
        */
        if (other.mConfigured && (other.mNetworkID != -2 && other.mNetworkID != -1))
        {
            // Only networks marked configured with a real id take part; -1 and -2 both mean no id.
            return true;
        }
        return false;
    }

    /*
     * Reassign the priorities of all considered access points in ascending order, starting at zero.
     */
    private boolean shiftPriorities()
    {
        // Uses the same lock as disconnect. The loop stops at the first failure, leaving earlier
        // access points renumbered and later ones untouched.
        synchronized (this)
        {
            ArrayList<WiFiNetwork> accessPtSortedByPrio = getApsSortedByPrioritySync();

            // A single scratch configuration is shared across iterations; each iteration
            // overwrites its networkId and priority.
            WifiConfiguration configuration = new WifiConfiguration();
            // For example three considered access points with priorities 5, 9 and 12 become 0, 1
            // and 2, and the counter ends at 3.
            mNextHighestPriority = 0;
            for (int i = 0, n = accessPtSortedByPrio.size(); i < n; i++)
            {
                WiFiNetwork accessPt = accessPtSortedByPrio.get(i);

                if (isConsideredForHighestPriority(accessPt))
                {
                    // sets state, tells wifi supplicant, and then saves during each loop iter.
                    if (!setHighestPriorityStateAndSave(accessPt, configuration))
                    {
                        // failed to set a priority; stop priority-shifting activities
                        Log.e(TAG, "Could not shift priorities because setting the new priority failed.");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /*
     * Set this network to the highest priority.
     *
     * @param otherAccessPt
     *            network to set highest priority
     * @return whether the new priority command was successful or not.
     */
    //Here Network ID is set by previous call to addNetwork
    private boolean setHighestPriority(WiFiNetwork otherAccessPt)
    {
        // If the configured networks cannot be read, nothing is updated and true is returned.
        boolean result = true;

        List<WifiConfiguration> configuredNetworks = null;

        try
        {
            configuredNetworks = mWifiManager.getConfiguredNetworks();
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "setHighestPriority: ", e.getMessage());
        }

        // add 1 to the priority of the first enabled configuration with the same ssid, use 0 if there is none.
        if (configuredNetworks != null)
        {
            int topPriority = 0;

            for (WifiConfiguration existingConfig : configuredNetworks)
            {
                // Uses the first saved configuration with the same SSID that is not disabled and
                // has a non-negative priority, which may be the target network itself. With
                // priority 7 there the target gets 8; with no match it gets 0.
                if (existingConfig.status != WifiConfiguration.Status.DISABLED
                    && existingConfig.priority >= 0
                    && isSsidSame(existingConfig ,otherAccessPt.getSSID()))
                {
                    topPriority = existingConfig.priority + 1;
                    result = true;
                    break;
                }
            }

            WifiConfiguration config = new WifiConfiguration();
            config.networkId = otherAccessPt.mNetworkID;
            config.priority = topPriority;

            // Only the id and priority are set on this configuration before it is sent to
            // updateNetwork.
            int updatedNetworkId = mWifiManager.updateNetwork(config);

            // mAddedConfiguration is set by connect before this call; it receives the id returned
            // by updateNetwork, including -1 on failure.
            mAddedConfiguration.networkId = updatedNetworkId;
            mAddedConfiguration.priority = topPriority;

            if(updatedNetworkId == -1)
            {
                Log.e(TAG, String.format("FAILED TO UPDATE NETWORK ID %d TO "
                        + "WITH PRIORITY %d",config.networkId, config.priority));
                otherAccessPt.mNetworkID = config.networkId;
                result = false;
            }
        }

        return result;
    }

    /*
     * Start the connection timeout; 802.1x directory networks get a longer timeout.
     */
    private void setConnectionTimeOut(WiFiNetwork accessPt)
    {
        // Removing first keeps at most one timeout pending, so a second call restarts the
        // countdown.
        removeConnectionTimeout();
        if (accessPt.mNwRec != null
                && accessPt.mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY
                && accessPt.mNwRec.is8021X())
        {
            // For example an 802.1X directory network gets 60000 ms, while any other network,
            // including one without a record, gets 30000 ms.
            mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECTION_TIMEOUT, MAX_EAP_CONNECT_TIMEOUT);
        }
        else
        {
            mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECTION_TIMEOUT, MAX_CONNECT_TIMEOUT);
        }
        // Cleared for each new countdown so that this attempt can again report an IP failure from
        // a disconnect.
        mIsConnectionTimeout = false;
    }

    /*
     * Remove the timeout notification message
     */
    private void removeConnectionTimeout()
    {
        // Does not touch mIsConnectionTimeout; only setConnectionTimeOut clears it.
        if (mHandler.hasMessages(MESSAGE_CONNECTION_TIMEOUT))
        {
            Log.i(TAG, "remove timeout message");
            mHandler.removeMessages(MESSAGE_CONNECTION_TIMEOUT);
        }
    }

    /**
     * LINK_IDLE matches none of the states that isConnecting or the duplicate and IP-failure
     * checks look for.
     */
    private void resetLastDetailedState()
    {
        mLastDetailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
    }

    public WifiInfo getConnectionInfo()
    {
        return mWifiManager.getConnectionInfo();
    }

    //Detects a change of the connected SSID and updates the last connecting network
    private void checkSsidChange(String bssid, NetworkInfo info)
    {
        String conSsid;
        int signalStrength;
        WifiConfiguration wifiConf;
        WifiInfo currentWifiInfo;

        // Reads the current connection and, when it points at a different SSID than
        // mLastConnectingNetwork, switches the tracked network to it. When the SSID is unchanged,
        // it refreshes BSSID, signal and hop data instead.
        int sdkVersion = Build.VERSION.SDK_INT;
        currentWifiInfo = getConnectionInfo();
        // Without connection info nothing is compared or changed.
        if (currentWifiInfo == null)
        {
            Log.e(TAG, "getConnectionInfo() is null!");
            return;
        }

        //mask the MAC address in the logged connection info
        String origWifiInfo = currentWifiInfo.toString(); 
        String wifiInfo; 
        // The MAC address inside the connection info string is masked before logging; when there
        // is no MAC the string is logged as it is.
        if(currentWifiInfo.getMacAddress() != null)
        	wifiInfo = Util.obfuscateParam(origWifiInfo, currentWifiInfo.getMacAddress().toString(), 1, true); 
		else	
			wifiInfo = origWifiInfo;
        
        Log.i(TAG, "Current Connection Info: " , wifiInfo);

        // A network id of -1 means no configured network is current, so there is nothing to
        // compare.
        if (currentWifiInfo.getNetworkId() != -1)
        {
            String ssid = StringUtil.null2Empty(currentWifiInfo.getSSID());
            String currentBssid = StringUtil.null2Empty(currentWifiInfo.getBSSID());
            // A hidden or missing SSID is taken from NetworkInfo's extra info, and the BSSID from
            // the event, only when the supplicant is COMPLETED and NetworkInfo was passed; the
            // supplicant path passes null.
            if(ssid.equals(UNKNOWN_SSID) || ssid.isEmpty())
            {
                Log.i(TAG, "SSID is <unknown ssid> or empty.");
                if((currentWifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                    && info != null ))
                {
                    Log.i(TAG, "current ssid:" ,info.getExtraInfo());
                    ssid = StringUtil.null2Empty(info.getExtraInfo());
                    currentBssid = StringUtil.null2Empty(bssid);
                }
            }

            signalStrength = currentWifiInfo.getRssi();
            conSsid = ssid;

            // The SSID reported from API 17 on is quoted, so the quotes are stripped to compare
            // with the plain mSsid.
            if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                conSsid = WiFiNetwork.stripSsidQuotes(conSsid);
            }

            // After the fallback above an SSID may still be empty or unknown; the attempt is then
            // left as it is.
            if (conSsid != null && conSsid.length() > 0
                    && !conSsid.equals(UNKNOWN_SSID))
            {
                // For example connect targeted network A but the platform now reports B: A gets
                // LinkDisconnectedEvent if it was set, and B is adopted with a fresh timeout and a
                // LinkConnectingEvent.
                if (!conSsid.equals(mLastConnectingNetwork.mSsid))
                {
                    Log.i(TAG, "connecting ssid changed,"
                            , "Previous:" , mLastConnectingNetwork.mSsid
                            , "Current:" , conSsid);
                    //Update the last connection failure state since
                    //it is known now that is not for this connecting Ap
                    if(!isSsidEmpty(mLastConnectingNetwork.mSsid ))
                    {
                        notifyWifiStateMachine(new LinkDisconnectedEvent(mLastConnectingNetwork.clone()));
                        mIsConnecting = false;
                        mLastConnectingNetwork.clear();
                    }

                    // Capabilities and security are rebuilt from the saved configuration of the
                    // current connection, since no scan result is available here.
                    mLastConnectingNetwork = new WiFiNetwork(conSsid,
                      "", getCapabilities(), 0, 0.00, getSecurity());

                    mLastConnectingNetwork.setBssid(currentBssid);
                    mLastConnectingNetwork.setSignal(signalStrength);

                    // Passpoint details come from WifiInfo from Android 10 on and from the saved
                    // configuration on Android M to P; older versions leave them unset.
                    if(sdkVersion >= Build.VERSION_CODES.Q) {
                        mLastConnectingNetwork.setPasspointOperatorFriendlyName(currentWifiInfo.getPasspointProviderFriendlyName());
                        mLastConnectingNetwork.setPasspointFQDN(currentWifiInfo.getPasspointFqdn());
                    }
                    else if (sdkVersion >= Build.VERSION_CODES.M)
                        {
                        wifiConf = getWifiConfig(currentWifiInfo.getNetworkId());
                        if (wifiConf != null) {
                            mLastConnectingNetwork.setPasspointOperatorFriendlyName(wifiConf.providerFriendlyName);
                            mLastConnectingNetwork.setPasspointFQDN(wifiConf.FQDN);
                            mLastConnectingNetwork.setIsPasspointNetwork(wifiConf.isPasspoint());
                        }
                    }

                    // Clears the previous network's detailed state so that the adopted network
                    // starts its own duplicate and IP-failure tracking.
                    resetLastDetailedState();
                    setConnectionTimeOut(mLastConnectingNetwork);
                    notifyWifiStateMachine(new LinkConnectingEvent(mLastConnectingNetwork.clone()));
                    mIsConnecting = true;
                }
                else
                {
                    //Set the bssid as well for the connecting accessPt.
                    if (currentBssid != null && currentBssid.length() > 0
                        && !currentBssid.equals(INVALID_BSSID))
                    {
                        mLastConnectingNetwork.setBssid(currentBssid);
                        // A hop entry is added only from Lollipop on, with a positive frequency
                        // and an RSSI above -127; the BSSID itself is updated whenever it is
                        // non-empty and not INVALID_BSSID.
                        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP
                            && currentWifiInfo.getFrequency() > 0
                            && currentWifiInfo.getRssi() > -127)
                        {
                            mLastConnectingNetwork.addHopOnAccessPoint(currentBssid,
                                                                       currentWifiInfo.getRssi(),
                                                                       currentWifiInfo.getFrequency());
                        }
                    }
                    // The signal is refreshed on every pass even when the BSSID was not valid.
                    mLastConnectingNetwork.setSignal(signalStrength);
                }
            }
        }
    }

    //Enables the network on a separate thread
    private void enableNetworkAsync(final int netId, final boolean disableOthers)
    {
        // The enable result is discarded; callers learn the outcome only through the state events
        // that follow.
        try
        {
            Runnable runnable =new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Log.i(TAG, "Calling enableNetwork");
                        mWifiManager.enableNetwork(netId, disableOthers);
                        Log.i(TAG, "Network is enabled successfully!");
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
            // enableNetwork runs on its own thread so the caller does not block on the platform
            // call.
            final Thread enableThread= new Thread(runnable);
            enableThread.start();
            //Interrupt the thread if it is still running after three seconds

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Posted with a 3000 ms delay through a new Handler, which needs a Looper
                        // on the calling thread; without one the constructor throws, and the outer
                        // catch logs it after the enable thread has already started.
                        if(enableThread.isAlive())
                        {
                            Log.i(TAG, "Killing enableNetwork thread!");
                            enableThread.interrupt();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }, 3000);

        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

    }


    /*Return actual security
    * for example :
    * "Capabilities":"[WPA2-PSK-CCMP][WPA-PSK-CCMP][WPA2-PSK-CCMP+TKIP+[ESS]"
    * the above capability will result in WPA2*/
    public static String getScanResultSecurity(String capabilities)
    {
        // The order of checks matters because "WPA2" contains "WPA": testing from index 4 down
        // checks EAP, 8021X, WPA2, WPA and then WEP, so "[WPA-PSK-TKIP][ESS]" gives WPA.
        // capabilities must be non-null.
        final String [] SECURITY = new String[]
        {
           "WEP", "WPA", "WPA2", "8021X", "EAP"
        };

        for (int i = 4; i >= 0; i--)
        {
            if (capabilities.contains(SECURITY[i]))
            {
                return SECURITY[i];
            }
        }

        // From Android 10 on, a capability string that names RSN without any of the tokens above,
        // such as "[RSN-SAE-CCMP]", counts as WPA2.
        if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.Q
           && capabilities.contains("RSN"))
        {
            return SECURITY[2];
        }
        //should return open if not found
        return "Open";
    }

    /**
     * Delivers the event synchronously on the caller's thread; a null event is logged and dropped,
     * and a null callback drops it silently.
     */
    private void notifyWifiStateMachine(WifiLinkEvent e) {
        if (e == null) {
            Log.e(TAG, "error... received null WifiStateEvent");
            return;
        }
        if (mNotifyCallback != null) {
            mNotifyCallback.onWifiLinkNotification(e);
        }
    }

    /**
     * Used both for real failures and for enable failures in connect.
     */
    private void sendAssociationFailedEvent(WiFiNetwork accessPt)
    {
        //post an associationFailedEvent event
        notifyWifiStateMachine(new LinkAssociationFailedEvent(accessPt));
    }

    /**
     * Inner class that uses the outer WifiManager, so instances can only be built after the
     * constructor has set it; initialize creates one for full-power mode and one for scan-only
     * mode.
     */
    public class WifiLockManager{
        /**
         * Hides the outer TAG; this string is also the lock tag passed to createWifiLock.
         */
        private final String TAG = "OM.WifiLockManager";
        private WifiManager.WifiLock mWifiLock;

        public WifiLockManager(int mode)
        {
            mWifiLock = mWifiManager.createWifiLock(mode, TAG);
        }

        /**
         * acquire is called only when the lock is not held, so repeated calls do not stack up
         * holds; the result reports whether the lock is held afterwards, and false when no lock
         * could be created.
         */
        public boolean acquire()
        {
            boolean result = false;
            if(mWifiLock != null){
                Log.i(TAG, "Lock :"+mWifiLock.toString());
                if (!mWifiLock.isHeld())
                {
                    Log.i(TAG, "Acquiring lock");
                    mWifiLock.acquire();
                }
                result = mWifiLock.isHeld();
            }
            Log.i(TAG, "Lock Acquired? "+result);
            return result;
        }

        /**
         * Releases only a held lock and returns true when it is no longer held, including when it
         * was never held.
         */
        public boolean release()
        {
            boolean result = false;
            if(mWifiLock != null){
                Log.i(TAG, "Lock :"+mWifiLock.toString());
                if (mWifiLock.isHeld())
                {
                    Log.i(TAG, "Releasing lock");
                    mWifiLock.release();
                }
                result = !mWifiLock.isHeld();
            }
            Log.i(TAG, "Lock Released? "+result);
            return result;
        }
    }

    /**
     * Forwards non-null supplicant events; together with the other two receivers it is subscribed
     * in initialize and unsubscribed in uninitialize.
     */
    private class WiFiSupplicantStateChangeReceiver extends OMEventReceiver<OMWiFiSupplicantStateEvent>
    {
        @Override
        public void onEvent(OMWiFiSupplicantStateEvent event)
        {
            if (event != null)
            {
                onSupplicantStateChanged(event);
            }
        }
    }

    /**
     * Unpacks detailed state, BSSID and NetworkInfo so that onNetworkStateChanged can use the
     * BSSID and extra info when the SSID is hidden.
     */
    private class WiFiNetworkChangeReceiver extends OMEventReceiver<OMWiFiNetworkChangedEvent>
    {
        @Override
        public void onEvent(OMWiFiNetworkChangedEvent event)
        {
            if (event != null)
            {
                EnumWifiNetworkDetailedState detailedState = event.getDetailedState();
                String bssid = event.getBssid();
                NetworkInfo networkInfo = event.getNetworkInfo();

                onNetworkStateChanged(detailedState, bssid, networkInfo);
            }
        }
    }

    /**
     * Passes the current state first and the previous state second, matching the parameter order
     * of onWifiStateChanged.
     */
    private class WiFiStateChangeReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
    {
        @Override
        public void onEvent(OMWiFiStateChangeEvent event)
        {
            if (event != null)
            {
                int previousWiFiState = event.getPreviousWiFiState();
                int currentWiFiState = event.getCurrentWiFiState();

                onWifiStateChanged(currentWiFiState, previousWiFiState);
            }
        }
    }

    /**
     * Linear search by network id; returns null when there is no match or when the list cannot be
     * read because of a SecurityException.
     */
    public WifiConfiguration getWifiConfig(int networkId)
    {
        List<WifiConfiguration> configuredNetworks = null;

        try{
            configuredNetworks = mWifiManager.getConfiguredNetworks();
        }
        catch (SecurityException e)
        {
            Log.e(TAG,"getWifiConfig: ",e.getMessage());
        }

        if(configuredNetworks != null)
        {
            for(WifiConfiguration configuration : configuredNetworks)
            {
                if (configuration.networkId == networkId)
                    return configuration;
            }
        }

        return null;
    }

    /**
     * Classifies the current connection from its saved configuration. From Android 10 on, it falls
     * back to the Passpoint FQDN, which gives EAP, and then to suggestion data. Anything
     * unresolved is Open.
     */
    public String getSecurity()
    {
        WifiInfo currentWifiInfo = getConnectionInfo();

        if (currentWifiInfo != null
                && currentWifiInfo.getNetworkId() != -1 )
        {
            WifiConfiguration wifiConf = getWifiConfig(currentWifiInfo.getNetworkId());
            if (null != wifiConf)
            {
                // Under NONE, WEP is detected by the SHARED auth algorithm, not by group ciphers
                // as in getWifiConfigurationSecurity.
                if (wifiConf.allowedKeyManagement.get(KeyMgmt.NONE))
                {
                    if (wifiConf.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED))
                        return "WEP";
                    else
                        return "Open";
                }
                else if (wifiConf.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
                {
                    // A WPA_PSK configuration with neither the RSN nor the WPA protocol bit falls
                    // through to the Android 10 checks and then to Open.
                    if (wifiConf.allowedProtocols.get(Protocol.RSN))
                        return "WPA2";
                    else if (wifiConf.allowedProtocols.get(Protocol.WPA))
                        return "WPA";
                }
                else if (wifiConf.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
                {
                    return "EAP";
                }
                else if (wifiConf.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
                {
                    return "8021X";
                }
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && currentWifiInfo != null)
        {
            String fqdn = currentWifiInfo.getPasspointFqdn();
            if (null != fqdn && fqdn.length() > 0)
                return "EAP";

            String ssid = WiFiNetwork.stripSsidQuotes(currentWifiInfo.getSSID());
            // Only EAP and WPA2 suggestion types are returned; other types continue to the Open
            // default. The security type must be non-null.
            WifiSuggestionData whData = getWifiSuggestionData(ssid);
            if (null != whData)
            {
                String type = whData.getSecurityType();
                if (type.equals("EAP"))
                    return "EAP";
                else if (type.equals("WPA2"))
                    return "WPA2";
            }
        }

        return "Open"; //This is the default
    }

    /**
     * Looks only at suggestion data and returns an empty string when the SSID is unknown or its
     * type is neither EAP nor WPA2; below Android 10 there is no suggestion manager, so the result
     * is empty.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public String getSecurity(String ssid)
    {
        String ret = "";
        WifiSuggestionData whData = getWifiSuggestionData(ssid);
        if (null != whData)
        {
            String type = whData.getSecurityType();
            if (type.equals("EAP"))
                ret = "EAP";
            else if (type.equals("WPA2"))
                ret = "WPA2";
        }

        return ret;
    }

    public boolean disconnect()
    {
        // Holds the same lock as shiftPriorities, so a disconnect cannot interleave with
        // renumbering.
        synchronized (this)
        {
            return mWifiManager.disconnect();
        }
    }

    /**
     * Returns the configured networks from WifiManager;
     * returns empty list in case of failure
     */
    public List<WifiConfiguration> getConfiguredAccessPt()
    {
        List<WifiConfiguration> configurations = null;
        try
        {
            configurations = mWifiManager.getConfiguredNetworks();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception:", ex.getMessage());
            //Need to return an empty list as Calling methods
            //can add without checking for null
            return new ArrayList<WifiConfiguration>();
        }
        // A null list is also turned into an empty one, so callers can iterate without null
        // checks.
        if (configurations == null)
        {
            return new ArrayList<WifiConfiguration>();
        }

        return configurations;
    }

    public DhcpInfo getDhcpInfo()
    {
        return mWifiManager.getDhcpInfo();
    }

    /**
     * Package-private; once set, removals made without bStoreCheck must be allowed by the store.
     */
    void setNetworkConfigStore(NetworkConfigStore networkConfigStore)
    {
        mNetworkConfigStore = networkConfigStore;
    }

    /**
     * The timeout reports an IP failure when the link was last seen obtaining an address,
     * otherwise an association failure. It then sets mIsConnectionTimeout so that the disconnect
     * that usually follows does not report the IP failure a second time; mIsConnecting is not
     * changed here.
     */
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case MESSAGE_CONNECTION_TIMEOUT:
                WifiLinkEvent event;
                // notify the state machine about the timeout
                if (mLastDetailedState == EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR) {
                    Log.e(TAG, "timeout, failed to obtain ip!");
                    event = new LinkIPFailedEvent(mLastConnectingNetwork.clone());
                } else {
                    Log.e(TAG, "timeout, failed to associate!");
                    event = new LinkAssociationFailedEvent(mLastConnectingNetwork.clone());
                }
                notifyWifiStateMachine(event);
                mIsConnectionTimeout = true;
                break;
            }
        }
    }

    /**
     * Does nothing below Android 10, where no suggestion manager exists.
     */
    public void removeSuggestionEAPNetworks()
    {
        if (null != mWifiSuggestionsManager)
            mWifiSuggestionsManager.removeSuggestionEAPNetworks();
    }

    /**
     * Returns false below Android 10.
     */
    public boolean isSuggestedEAPNetwork(WiFiNetwork wiFiNetwork)
    {
        if (null != mWifiSuggestionsManager)
            return mWifiSuggestionsManager.isSuggestedEAPNetwork(wiFiNetwork);
        return false;
    }

    /**
     * Returns -1 below Android 10; otherwise it returns the suggestion manager's status.
     */
    public int addNetworkSuggestions(WiFiNetwork wiFiNetwork, WifiEnterpriseConfig wifiEConf)
    {
        if (null != mWifiSuggestionsManager)
            return mWifiSuggestionsManager.addWifiSuggestion(wiFiNetwork,wifiEConf);

        return -1;
    }

    /**
     * Same as the single-network variant, for a list of networks.
     */
    public int addNetworkSuggestions(List<WiFiNetwork> wiFiNetworks)
    {
        if (null != mWifiSuggestionsManager)
            return mWifiSuggestionsManager.addWifiSuggestions(wiFiNetworks);

        return -1;
    }

    /**
     * Returns null below Android 10 or when no suggestion exists for the SSID.
     */
    private WifiSuggestionData getWifiSuggestionData(String ssid)
    {
        WifiSuggestionData whData = null;

        if (null != mWifiSuggestionsManager)
            whData = mWifiSuggestionsManager.getWifiSuggestionData(ssid);

        return whData;
    }

    /**
     * Returns -1 below Android 10.
     */
    public int removeAllWifiSuggestions()
    {
        if (null != mWifiSuggestionsManager)
            return mWifiSuggestionsManager.removeAllWifiSuggestions();

        return -1;
    }

    /**
     * Does nothing below Android 10.
     */
    public void updateConnected(String ssid)
    {
        if (null != mWifiSuggestionsManager)
            mWifiSuggestionsManager.updateConnected(ssid);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private List<PasspointConfiguration> getPasspointConfigurations()
    {
        int sdkVersion = DeviceInfo.getAndroidSdkVersion();
        List<PasspointConfiguration> configurations = null;

        // The saved-configuration list is read only on Android O to P; on other versions, or if
        // the platform throws UnsupportedOperationException, null is returned.
        if (sdkVersion >= Build.VERSION_CODES.O && sdkVersion < Build.VERSION_CODES.Q)
        {
            try
            {
                configurations = mWifiManager.getPasspointConfigurations();
            }
            catch (UnsupportedOperationException e)
            {
                Log.e(TAG, "UnsupportedOperationException:", e.getMessage());
            }
        }
        return configurations;
    }

    /**
     * Returns the FQDN of the first saved Passpoint configuration whose home-provider friendly
     * name equals providerFriendlyName, or null when the name is empty, nothing is saved, or the
     * version is outside O to P.
     */
    public String getFQDN(String providerFriendlyName)
    {
        String fqdn = null;

        if(StringUtil.isNullOrEmpty(providerFriendlyName)) {
            Log.e(TAG, "friendly name is empty");
            return fqdn;
        }

        List<PasspointConfiguration> configs;
        configs = getPasspointConfigurations();
        if(configs == null) {
            Log.i(TAG, "no saved configuration exists");
            return fqdn;
        }
        boolean equals = false;
        for(int i = 0; i < configs.size(); i++)
        {
            PasspointConfiguration currConfig = configs.get(i);
            HomeSp homeSp = currConfig.getHomeSp();
            if (homeSp != null)
            {
                String fName = homeSp.getFriendlyName();
                if (fName != null)
                {
                    equals = fName.equals(providerFriendlyName);
                }
            }

            if (equals)
            {
                Log.i(TAG, "found passpoint configuration created by app");
                fqdn = homeSp.getFqdn();
                return fqdn;
            }
        }
        return fqdn;
    }

    /**
     * Two null references count as equal and a single null does not; otherwise HomeSp.equals
     * decides.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private boolean isHomeSpEqual(HomeSp homeSpA, HomeSp homeSpB)
    {
        if (homeSpA == homeSpB)
        {
            return true;
        }
        if (homeSpB == null || homeSpA == null)
        {
            return false;
        }
        return homeSpA.equals(homeSpB);
    }

    /**
     * Reports whether a saved Passpoint configuration matches configToFind on realm and user
     * credential where configToFind defines them, and on HomeSp. Outside Android O to P the saved
     * list is null, so the result is false.
     */
    public boolean isPasspointConfigurationExists(PasspointConfiguration configToFind)
    {
        if(configToFind == null)
        {
            Log.e("passpoint config doesn't exist");
            return false;
        }
        List<PasspointConfiguration> configs;
        configs = getPasspointConfigurations();

        if(configs == null) {
            Log.i(TAG, "no saved configuration exists");
            return false;
        }

        boolean equals = false;
        for(int i = 0; i < configs.size(); i++)
        {
            PasspointConfiguration currConfig = configs.get(i);
            Credential currCredential = currConfig.getCredential();
            Credential credential = configToFind.getCredential();
            if(currCredential != null && credential != null)
            {
                if(credential.getRealm() != null)
                {
                    String realm =  currCredential.getRealm();
                    if(realm != null)
                    {
                        equals = realm.equals(credential.getRealm());
                    }
                    else
                        equals = false;
                }
                if (credential.getUserCredential() != null )
                {
                    Credential.UserCredential userCredential = currCredential.getUserCredential();
                    if(equals /*realm matches*/
                            && userCredential != null)
                    {
                        equals = userCredential.equals(credential.getUserCredential());
                    }
                    else
                        equals = false;
                }
            }


            // A credential match alone is not enough; the home-provider data must also be equal.
            if(equals && isHomeSpEqual(currConfig.getHomeSp(), configToFind.getHomeSp()))
                equals = true;
            else
                equals = false;

            if(equals)
            {
                Log.i(TAG, "found matching configuration");
                break;
            }
        }
        return equals;
    }

    /**
     * From Android 11 on this removes every suggested Passpoint network through the suggestion
     * manager, whatever the name. On O to P it removes the saved configuration found by friendly
     * name, and on Android 10 it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void removePasspointConfiguration(String providerFriendlyName)
    {
        int sdkVersion = DeviceInfo.getAndroidSdkVersion();

        try
        {
            if (sdkVersion >= Build.VERSION_CODES.R)
                mWifiSuggestionsManager.removeAllSuggestionPasspoint();
            else if (sdkVersion >= Build.VERSION_CODES.O && sdkVersion < Build.VERSION_CODES.Q)
            {
                String fqdn = getFQDN(providerFriendlyName);
                if (null != fqdn)
                    mWifiManager.removePasspointConfiguration(fqdn);
            }
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(TAG, "removePasspointConfiguration:", e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "removePasspointConfiguration: ", e.getMessage());
        }
    }

    /**
     * Android 11 and later suggest the configuration, while O to 10 save it through
     * addOrUpdatePasspointConfiguration. On Android 10 the existence check always reports false,
     * so the configuration is always written; older versions return false.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean savePasspointConfiguration(PasspointEntry passpointEntry,
                                              Credentials credentials,
                                              String secId)
    {
        int sdkVersion = Build.VERSION.SDK_INT;

        // From API 30 on, the configuration is suggested instead of saved.
        if (sdkVersion >= Build.VERSION_CODES.R)
        {
            PasspointConfiguration config = new PasspointConfiguration();
            if (!passpointEntry.createPasspointConfiguration(config, credentials, secId)) {
                Log.e(TAG, "failed to create passpoint configuration");
                return false;
            }

            List<PasspointConfiguration> passpointConfigurations = new ArrayList<>();
            passpointConfigurations.add(config);

            // The status is compared with WifiManager's success code; -1 from
            // addPasspointSuggestions never matches it.
            int status = addPasspointSuggestions(passpointConfigurations);
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
                return false;
        }
        else if (sdkVersion >= Build.VERSION_CODES.O) // android version supports passpoint
        {
            PasspointConfiguration config = new PasspointConfiguration();

            if (!passpointEntry.createPasspointConfiguration(config, credentials, secId)) {
                Log.e(TAG, "failed to create passpoint configuration");
                return false;
            }
            // Platform rejections arrive as IllegalArgumentException or
            // UnsupportedOperationException and are turned into false.
            try {
                // make sure to call passpoint api if configuration doesn't already exist
                if (!isPasspointConfigurationExists(config)) {
                    mWifiManager.addOrUpdatePasspointConfiguration(config);
                } else
                    Log.i(TAG, "passpoint config already saved");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "addOrUpdatePasspointConfiguration :", e.getMessage());
                return false;
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "UnsupportedOperationException :", e.getMessage());
                return false;
            }
        }
        else
        {
            Log.e(TAG,"passpoint not supported on this version");
            return false;
        }

        return true;
    }

    /**
     * Returns -1 when there is no suggestion manager or the version is below Android 11.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private int addPasspointSuggestions(List<PasspointConfiguration> passpointConfigurationList)
    {
        int status = -1;

        if (mWifiSuggestionsManager != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            status = mWifiSuggestionsManager.addPasspointSuggestions(passpointConfigurationList);
        }

        return status;
    }

    /**
     * A null access point or an existing saved configuration counts as available. Only a network
     * with no saved configuration that requires a pre-shared key without one defined returns
     * false.
     */
    public boolean isPskAvailable(WiFiNetwork accessPt)
    {
        boolean result = true;

        if(accessPt != null)
        {
            WifiConfiguration config = findWifiConfiguration(accessPt.getSSID(), accessPt.getSecurity());
            if (config == null)
            {
                //Check if key is defined for preshared key network
                if(accessPt.requiresPsk() && !accessPt.pskDefined())
                {
                    Log.i(TAG, accessPt.mSsid, "requires preshared key");
                    result = false;
                }
            }
            else
            {
                Log.i(TAG, "Found configured network ", this.toString(config));
            }
        }
        return result;
    }

    /**
     * Compares only against the configuration recorded by the last connect whose first enable
     * succeeded, using the same SSID and security match as findWifiConfiguration.
     */
    public boolean isAddedConfigurationFound(WiFiNetwork accessPt)
    {
        WifiConfiguration config;
        config = mAddedConfiguration;

        if(config != null)
        {
            if(matchesWifiConfiguration(config, accessPt.getSSID(), accessPt.getSecurity()))
            {
                Log.i(TAG, "added configuration found for " + accessPt.mSsid);
                return true;
            }
        }
            Log.i(TAG, "no added configuration found for " + accessPt.mSsid);
        return false;
    }

    /**
     * True when this object saw LINK_CONNECTED since the last disconnect, or when WifiUtil reports
     * a connection made outside it.
     */
    public boolean isAssociated()
    {
        return (mAssociated || WifiUtil.getsInstance(mContext).isConnected());
    }

    /**
     * Returns false whenever Wi-Fi is off, otherwise true if the Wi-Fi NetworkInfo is connected or
     * connecting. Within 10000 ms of the last connect call it is true anyway, for example when
     * checked 4 seconds after connect.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isConnectedOrConnecting()
    {
        boolean isConnected = false;

        if (!mWifiManager.isWifiEnabled())
        {
            return isConnected;
        }

        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;
        if (connManager != null)
        {
            // From Android M on, the first Wi-Fi NetworkInfo among all networks is used.
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
            {
                Network[] networks = connManager.getAllNetworks();
                for (Network network : networks)
                {
                    NetworkInfo info = connManager.getNetworkInfo(network);
                    if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiInfo = info;
                        break;
                    }
                }
            }
            else
            {
                wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }

            if (wifiInfo != null)
            {
                isConnected = wifiInfo.isConnectedOrConnecting();
            }
        }

        //When a connection to a network is being initiated it might take time for the
        //connection info to be ready
         if (isConnected || (System.currentTimeMillis() - mLastConnectTime) < 10000)
        {
            isConnected = true;
        }
        return isConnected;
    }

    /*
    *   Checks if current network is attempting to connect
    */
    public boolean isConnecting()
    {
        // With no SSID given, any current network counts, so only the detailed state decides.
        return isConnecting(null);
    }

    /**
     * True only when Wi-Fi is on, the current unquoted SSID is non-empty and equals ssid, and the
     * last detailed state is connecting, authenticating or obtaining an IP address; a null ssid is
     * replaced by the current one.
     */
    public boolean isConnecting(String ssid)
    {
        boolean isConnecting = false;

        if(!mWifiManager.isWifiEnabled())
        {
            return isConnecting;
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        String currentSsid = null;
        if(info == null)
        {
            Log.e(TAG, "getConnectionInfo() is null!");
        }
        else
        {
            currentSsid = WiFiNetwork.stripSsidQuotes(info.getSSID());
        }

        if (ssid == null)
            ssid = currentSsid;

        if(info != null
           && currentSsid != null && currentSsid.length() > 0
           && currentSsid.equals(ssid))//verify if connecting to the same network
        {
             if(mLastDetailedState == EnumWifiNetworkDetailedState.LINK_AUTHENTICATING
                 || mLastDetailedState == EnumWifiNetworkDetailedState.LINK_CONNECTING
                 || mLastDetailedState == EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR)
             {
                isConnecting = true;
             }
        }
        return isConnecting;
    }

    //in case of disconnect event sometimes supplicant sends a DISCONNECTED
    //event state if it is not connected to any network
    private boolean isDisconnectedOrDisconnecting(EnumSupplicantState state)
    {
        // Lists the supplicant states that carry no usable SSID; onSupplicantStateChanged skips
        // checkSsidChange for them.
        switch (state)
        {
            case INTERFACE_DISABLED:
                //FALLTHRU
            case INACTIVE:
                //FALLTHRU
            case DISCONNECTED:
                //FALLTHRU
            case UNINITIALIZED:
                //FALLTHRU
            case INVALID:
                //FALLTHRU
            case DORMANT:
            return true;

            default:
            return false;
        }
    }

    /**
     * The detailed states for which onNetworkStateChanged skips checkSsidChange, because their
     * events carry no SSID.
     */
    private boolean isDisconnectedOrDisconnecting(EnumWifiNetworkDetailedState state)
    {
        switch(state)
        {
            case LINK_DISCONNECTED:
                //FALLTHRU
            case LINK_DISCONNECTING:
                //FALLTHRU
            case LINK_FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Delegates to the platform, which maps an RSSI to a level from 0 to log_data_level minus 1.
     */
    public int calculateSignalLevel(int signalNumber, int log_data_level)
    {
        return WifiManager.calculateSignalLevel(signalNumber, log_data_level);
    }

    private String toString(List<WifiConfiguration> configured)
    {
        StringBuffer buf = new StringBuffer(5000);

        buf.append("WifiConfigurations count=" + configured.size() + "\n");

        for (WifiConfiguration network : configured)
        {
            buf.append(toString(network));
        }

        return buf.toString();
    }

    /**
     * @return Human-readable version of this
     */
    @Override
    public String toString()
    {
        // Builds a diagnostic dump of the three tracked states and the current connection info; a
        // null connection info gives an empty section.
        WifiInfo currentWifiInfo;

        currentWifiInfo = getConnectionInfo();

        String wifiInfo;
        if (null == currentWifiInfo)
        {
            Log.e(TAG, "getConnectionInfo() is null!");
            wifiInfo = "";
        }
        else
        {
            wifiInfo = currentWifiInfo.toString();
        }

        return "### WiFiManager"
                + "\nwifiState=" + getHumanReadableWifiState(mLastWifiState)
                + "\ndetailedState=" + mLastDetailedState.toString()
                + "\nsupState=" + mLastSupplicantState.toString()
                + "\n" + wifiInfo
                + "\n" ;
    }

    /**
     * @return Human-readable version of the configuration
     */
    private String toString(WifiConfiguration config)
    {
        StringBuilder buf = new StringBuilder();

        // Status names are printed only when the status indexes Status.strings; a larger value is
        // printed as a number.
        buf.append("ID: ").append(config.networkId).append(" SSID: ").append(config.SSID)
        .append(" BSSID: ").append(config.BSSID)
        .append(" PRIO: ").append(config.priority)
        .append(" STATUS: ").append((config.status < Status.strings.length) ? Status.strings[config.status] : config.status);

        return buf.toString();
    }

    /**
     * Only logs the instance hash code so that its lifetime can be matched with the constructor
     * log.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        Log.i(TAG, String.format("finalize %d", hashCode()));
    }

    /**
     * Post-increment returns the current value: a counter of 5 returns 5 and then holds 6. After a
     * renumbering of three access points the counter is 3, so 3 is returned.
     */
    private int getNextHighestPriority()
    {
        if (mNextHighestPriority > HIGHEST_PRIORITY_MAX_VALUE)
        {
            shiftPriorities();
        }

        return mNextHighestPriority++;
    }

    /**
     * Removes the saved configuration of the current connection through removeNetworkConfig, which
     * consults the NetworkConfigStore; a missing configuration gives false.
     */
    public boolean removeActiveNetworkConfig()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        boolean result = false;
        if (info != null)
        {
           try
            {
                result = removeNetworkConfig(getWifiConfig(info.getNetworkId()));
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
                if(!(info instanceof WifiInfo)
                    && info != null)
                    Log.e(TAG, info.toString());
                else if(info == null)
                    Log.e(TAG, "info Object is null");
            }

        }
        else
        {
            Log.i(TAG, "disconnect: getConnectionInfo() returned null");
        }
        return result;
    }

    /**
     * Succeeds only when both the removal and the save succeed. The save calls saveConfiguration
     * directly on every API level, and a null configuration gives false without any platform call.
     */
    private boolean removeNetworkConfig(WifiConfiguration memConfig)
    {
        boolean result = false;
        boolean remove = false;
        boolean save = false;

        if (null != memConfig)
        {
            Log.i(TAG, String.format("removeNetworkConfig WiFiNetwork %s (%d)",
                    memConfig.SSID, memConfig.networkId));
            // Passing false here means the NetworkConfigStore, when set, can block the removal.
            remove = delete(memConfig, false);
            Log.i(TAG, String.format("removeNetworkConfig WiFiNetwork: removeNetwork returned %b %s (%d)",
                    remove, memConfig.SSID, memConfig.networkId));
            save = mWifiManager.saveConfiguration();
            Log.i(TAG, String.format("disconnect WiFiNetwork: saveConfiguration returned %b", save));
        }

        result = (remove && save);

        return result;
    }

    /**
     * Finds the configuration by SSID and security and disables it without removing it; with no
     * match it returns false.
     */
    public boolean disableNetwork (WiFiNetwork accessPt)
    {
        boolean ret = false;
        WifiConfiguration wifConf = findWifiConfiguration(accessPt.getSSID(), accessPt.getSecurity());
        if( null != wifConf)
            ret = mWifiManager.disableNetwork(wifConf.networkId);

        return ret;
    }

    /**
     * Same lookup as disableNetwork, but removes and saves through removeNetworkConfig.
     */
    public boolean removeNetworkConfig(WiFiNetwork accessPt)
    {
        WifiConfiguration wifConf = findWifiConfiguration(accessPt.getSSID(), accessPt.getSecurity());
        boolean ret = false;
        if( null != wifConf)
            ret = removeNetworkConfig(wifConf);
        else
            Log.i(TAG, "no saved configuration found for ssid" , accessPt.mSsid );

        return ret;
    }

    /**
     * Returns the platform's live state, which may differ from mLastWifiState recorded by the
     * event receiver.
     */
    public int getWifiState()
    {
        return mWifiManager.getWifiState();
    }

    /**
     * Rebuilds a scan-style capability string from the current saved configuration so that an
     * adopted network can be described without a scan result; it always starts with "[ESS]", for
     * example WPA_PSK with RSN gives "[ESS][WPA2-PSK]".
     */
    private String getCapabilities()
    {
        WifiInfo info = getConnectionInfo();
        StringBuffer wifiCaps = new StringBuffer("[ESS]");

        if ((info != null) && (info.getNetworkId() != -1))
        {
            WifiConfiguration memConfig = getWifiConfig(info.getNetworkId());
            if (memConfig != null) {
                if (memConfig.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
                {
                    if (memConfig.allowedProtocols.get(Protocol.RSN)) {
                        wifiCaps.append("[WPA2-PSK]");
                    } else {
                        wifiCaps.append("[WPA-PSK]");
                    }
                }
                // The key-management checks are independent, so a configuration allowing several
                // types gets one bracket for each, with CCMP checked before TKIP.
                if (memConfig.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
                    // pairwise cipher CCMP is checked before TKIP
                    if (memConfig.allowedPairwiseCiphers.get(PairwiseCipher.CCMP)) {
                        wifiCaps.append("[WPA-EAP-CCMP]");
                    } else if (memConfig.allowedPairwiseCiphers.get(PairwiseCipher.TKIP)){
                        wifiCaps.append("[WPA-EAP-TKIP]");
                    } else {
                        wifiCaps.append("[WPA-EAP]");
                    }
                }
                if (memConfig.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
                    // pairwise cipher CCMP is checked before TKIP
                    if (memConfig.allowedPairwiseCiphers.get(PairwiseCipher.CCMP)) {
                        wifiCaps.append("[IEEE8021X-CCMP]");
                    } else if (memConfig.allowedPairwiseCiphers.get(PairwiseCipher.TKIP)){
                        wifiCaps.append("[IEEE8021X-TKIP]");
                    } else {
                        wifiCaps.append("[IEEE8021X]");
                    }
                }
            }
        }
        return wifiCaps.toString();
    }
}
