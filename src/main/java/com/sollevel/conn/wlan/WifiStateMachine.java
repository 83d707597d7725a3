/*
 * Tracks the Wi-Fi link state for the connection layer. An OMWifiManager built in the constructor
 * reports platform link changes back through onWifiLinkNotification, which posts them as events
 * into the inherited StateMachine. That machine moves between the nine state objects from
 * createStates using the table in initializeTransitionTable. onEvent hands each event, matched by
 * exact class, to a handler that mostly forwards it to the IWifiSMNotification callback. A
 * LinkDisconnectedEvent arriving while initiating or connecting is held in mDelayedEvent for 2000
 * ms so a network switch can be told apart from a real drop; most other public methods pass
 * straight through to OMWifiManager.
 */
package com.sollevel.conn.wlan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.fendatro.smartconnect.autoconnect.NetworkConfigStore;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.conn.wlan.states.ExitState;
import com.sollevel.conn.wlan.states.IdleState;
import com.sollevel.conn.wlan.states.LinkConnectedState;
import com.sollevel.conn.wlan.states.LinkConnectingState;
import com.sollevel.conn.wlan.states.LinkDisconnectedState;
import com.sollevel.conn.wlan.states.LinkDisconnectingState;
import com.sollevel.conn.wlan.states.LinkInitiatedState;
import com.sollevel.conn.wlan.states.ObtainingIPState;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * WifiStateMachine is a component which aids in WiFi connection.
 * It is NOT thread safe.
 */
public class WifiStateMachine extends StateMachine implements OMWifiManager.IWifiLinkNotification
{
	private static final String TAG = "OM.WifiStateMachine";

    /**
     * Created once in the constructor with this object as its link listener; every platform Wi-Fi
     * call in this class goes through it.
     */
    private OMWifiManager mWifiManager;

    /**
     * Applied to mLinkDisconnectingState through setStateTimeout at the end of
     * initializeTransitionTable.
     */
    private static final int MAX_DISCONNECT_TIMEOUT_SECS = 3;
    /**
     * Reuses the base class message id to tag the deferred LinkDisconnected posted in
     * onWifiLinkNotification, so removeEvent can cancel that pending post.
     */
    private static final int DELAYED_LINK_DISCONNECTED = DELAYED_MSG_ID;

    /**
     * May be null; notifyConnectionManager then logs an error instead of reporting progress.
     */
    private IWifiSMNotification mCallback;
    /**
     * The state objects are built in createStates and compared by reference in the transition
     * table, in isIdle and in the handlers, so each must stay the same instance once the table is
     * built.
     */
    private IdleState mIdleState;
    private AnyState mAnyState;
    private LinkInitiatedState mLinkInitiatedState;
    private LinkConnectingState mLinkConnectingState;
    private ObtainingIPState mObtainingIPState;
    private LinkConnectedState mLinkConnectedState;
    private LinkDisconnectingState mLinkDisconnectingState;
    private LinkDisconnectedState mLinkDisconnectedState;
    private ExitState mExitState;
    /**
     * Null until initialize runs; onResumeState and onSuspendState do nothing while it is null.
     */
    private WifiHandler mWifiHandler;
    /**
     * Set only in onWifiLinkNotification and reset to null only in processWifiLinkEvent; while
     * non-null, the next processed event is checked against it for a network switch.
     */
    private WifiLinkEvent mDelayedEvent;
    /**
     * Makes initialize run once; uninitialize does not clear it.
     */
    private boolean mIsInitialized = false;
    
    /**
     * Each constant selects one of the two lock objects held by OMWifiManager, in acquireLock and
     * releaseLock.
     */
    public static enum WifiLock
    {
        WIFI_FULLPOWER_LOCK,
        WIFI_SCAN_LOCK
    }
    
    public WifiStateMachine(Context context, IWifiSMNotification callback)
    {
        // TAG is passed as both name arguments of the base machine.
        super (context, TAG, TAG);
        mCallback = callback;

        //Register link state
      	mWifiManager = new OMWifiManager(context, this);
    }

    private WiFiNetwork getWiFiNetwork(AbstractState state)
    {
        // Casts the payload without a check, so callers first confirm that the state carries a
        // WifiLinkPayload (isNetworkSwitch does this before processWifiLinkEvent uses it).
        return ((WifiLinkPayload)state.getPayload()).getWifiNetwork();
    }

    private boolean isHidden(WifiInfo info)
    {
        // Reports false both for null info and when getHiddenSSID throws, so a failure reads as a
        // visible network.
        boolean isHidden = false;
        if (info != null)
        {
            // api-18 or above
            try
            {
                isHidden = info.getHiddenSSID();
            }
            catch(Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
        return isHidden;
    }

    private boolean isNetworkSwitch(WifiLinkEvent event)
    {
        AbstractState currentState = getCurrentState();
        // With no current state or no Wi-Fi payload there is no network to compare against, so the
        // event is not treated as a switch.
        if (currentState == null || currentState.getPayload() == null || !(currentState.getPayload() instanceof WifiLinkPayload))
        {
            return false;
        }
        WiFiNetwork currentNetwork =  getWiFiNetwork(currentState);
        // The event payload is cast unchecked, so every WifiLinkEvent passed here must carry a
        // WifiLinkPayload.
        WiFiNetwork newNetwork = ((WifiLinkPayload)event.getPayload()).getWifiNetwork();
        // Compares SSIDs only: for example, a current network "HomeNet" and an event for "CafeNet"
        // give true, while two events for "HomeNet" give false.
        boolean isNetworkSwitch = !newNetwork.isSsidSame(currentNetwork);

        Log.i(TAG, String.format("Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s", currentState.toString(),
        currentNetwork.toString(), newNetwork.toString(), isNetworkSwitch));

        return isNetworkSwitch;
    }

    private void notifyConnectionManager(WifiLinkEvent event)
    {
        if (mCallback != null)
        {
            mCallback.onWifiNotification(event);
        }
        else
        {
            Log.e(TAG, "Unable to notify ConnectionManager on connection progress. Callback is null.");
        }
    }

    /**
     * The handlers below forward their event to the callback and return true to onEvent, except
     * where a comment notes otherwise.
     */
    private boolean onLinkAuthenticating(LinkAuthenticatingEvent event)
    {
        notifyConnectionManager(event);
        return true;
    }

    private boolean onLinkAuthenticationFailed(LinkAuthenticationFailed event)
    {
        notifyConnectionManager(event);
        return true;
    }

	private boolean onLinkConnected(LinkConnectedEvent event)
	{
        // A repeated LinkConnected while already connected returns false and is not forwarded, so
        // the callback hears about a connection once.
        if (getCurrentState() == mLinkConnectedState)
        {
            Log.i(TAG, "already LinkConnected, ignoring duplicate");
            return false;
		}
        notifyConnectionManager(event);
        return true;
	}

    private boolean onLinkConnecting(LinkConnectingEvent event)
    {
        notifyConnectionManager(event);
        return true;
    }

	private boolean onLinkDisconnectDone(LinkDisconnectDoneEvent event)
	{
		// Not forwarded to the callback; the event only drives the transition from
		// LinkDisconnected back to Idle.
		return true;
	}

    private boolean onLinkDisconnected(LinkDisconnectedEvent event)
    {
        // Once idle, a further disconnect is not forwarded and the handler returns false.
        if (getCurrentState() == mIdleState)
            return false;

        notifyConnectionManager(event);
        return true;
    }

   private boolean onLinkDisconnecting(LinkDisconnectingEvent event)
   {
       notifyConnectionManager(event);
       return true;
   }

	private boolean onLinkFailure(LinkAssociationFailedEvent event)
	{
        notifyConnectionManager(event);
        return true;
	}

    private boolean onLinkIPFailed(LinkIPFailedEvent event)
    {
        notifyConnectionManager(event);
        return true;
    }

	private boolean onLinkInitiated(LinkInitiatedEvent event)
	{
        // Not forwarded to the callback; it only drives Idle to LinkInitiated.
        return true;
	}

    private boolean onObtainingIP(ObtainIPAddrEvent event)
    {
        notifyConnectionManager(event);
        return true;
    }

    private boolean onWifiKeyInvalid(WifiKeyInvalidEvent event)
    {
        notifyConnectionManager(event);
        return true;
    }

    private boolean onWifiKeyRequired(WifiKeyRequiredEvent event)
    {
        notifyConnectionManager(event);
        return true;
    }

    /**
     * Posts a WifiLinkEvent to the state machine.
     * A LinkDisconnected received while connecting is held back for 2 seconds. If the next event
     * is for another network, the held-back disconnect is broadcast first; a second LinkDisconnected
     * for the same network is ignored.
     *
     * @param event
     */
    private void processWifiLinkEvent(WifiLinkEvent event)
    {
        // Cleared when the WifiKeyInvalidEvent has already been posted, so the same event is not
        // posted twice below.
        boolean sendEvent = true;
        if (mDelayedEvent != null)
        {
            // A delayed event exists; if current event is for network switch,
            // broadcast the delayed event first
            if (isNetworkSwitch(event))
            {
                // Trace: a disconnect for network A is delayed, then a key-invalid event for B
                // arrives; B's payload is rewritten to A, the key-invalid event is posted first,
                // and the delayed disconnect follows.
                if (event instanceof WifiKeyInvalidEvent)
                {
                    // This still resides at previous network state machine
                    // for key invalid, send event without cancel
                    ((WifiLinkPayload)event.getPayload()).setWifiNetwork(getWiFiNetwork(getCurrentState()));
                    Log.i(TAG, "Got WifiKeyInvalidEvent. Broadcasting this first");
                    super.postEvent(event);
                    sendEvent = false;
                }
                // Cancelling the timer before re-posting mDelayedEvent immediately keeps the same
                // disconnect from arriving twice.
                removeEvent(DELAYED_LINK_DISCONNECTED);
                Log.i(TAG, "Broadcasting delayed LinkDisconnected because we received " + event.getName());
                super.postEvent(mDelayedEvent);
            }
            else if (event instanceof LinkDisconnectedEvent)
            {
                // A repeat disconnect for the same network while one is still pending is dropped,
                // and the pending timer is left running.
                Log.i(TAG, "Ignoring second instance of LinkDisconnected");
                return;
            }
        }

        // Cancel any previously delayed disconnect events.
        removeEvent(DELAYED_LINK_DISCONNECTED);
        // Reached on every path except the duplicate-disconnect return, so any pending delay is
        // settled by the time the current event is posted.
        mDelayedEvent = null;

        // Broadcast current event
        if (sendEvent)
        {
            super.postEvent(event);
        }
    }

    /**
     * Deletes the non-hidden Android access pt configurations matching the given ssid.
     *
     * @param ssid
     */
    private void removeConfiguration(String ssid)
    {
        // A null or empty SSID removes nothing.
        if (ssid == null || ssid.length() <= 0)
            return;
        List<WifiConfiguration> tempNetwork = getConfiguredAccessPts();
        if (tempNetwork != null && tempNetwork.size() > 0)
        {
            for (WifiConfiguration item : tempNetwork)
            {   //wpa encrypted SSID has "" that needs to be stripped off
                // Stored SSIDs may be quoted, so quotes are stripped before comparing with the
                // plain SSID.
                String stripedSsid = WiFiNetwork.stripSsidQuotes(item.SSID);
                if (stripedSsid.equals(ssid))
                {
                    Log.i(TAG, "removing ssid from Android ", ssid);
                    // Every matching entry is visited, but hidden-SSID entries are kept; visible
                    // ones are deleted without disabling them.
                    if (!item.hiddenSSID)
                        delete(item, false);
                }
            }
        }
    }

    /**
     * Acquire the specified lock if not held
     *
     * @param type
     * @return true if lock is held, false otherwise
     */
    public boolean acquireLock(WifiLock type)
    {
        // Stays false for a type that matches no case, and otherwise holds whatever the chosen
        // lock's acquire returns.
        boolean locked = false;

        switch(type)
        {
            case WIFI_FULLPOWER_LOCK:
                locked = mWifiManager.mWifiFullPowerLock.acquire();
                break;
            case WIFI_SCAN_LOCK:
                locked = mWifiManager.mWifiScanOnlyLock.acquire();
                break;
            default:
                break;
        }

        return locked;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public int addWifiNetworkSuggestion(WiFiNetwork wifiNetwork, WifiEnterpriseConfig wifiEnterpriseConfig)
    {
        // Like the other synchronized pass-throughs, this holds this object's monitor, so it does
        // not interleave with those calls.
        synchronized(this)
        {
            // The int status is whatever OMWifiManager returns for the suggestion request.
            return mWifiManager.addNetworkSuggestions(wifiNetwork, wifiEnterpriseConfig);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public int addWifiNetworkSuggestions(List<WiFiNetwork> wifiNetworks)
    {
        synchronized(this)
        {
            return mWifiManager.addNetworkSuggestions(wifiNetworks);
        }
    }

    /**
     * Calculates the level of the signal. This should be used any time a signal is being shown.
     * @param rssi The power of the signal measured in RSSI.
     * @param numLevels The number of levels to consider in the calculated level.
     * @return A level of the signal, given in the range of 0 to numLevels-1 (both inclusive)
     */
    public int calculateSignalLevel(int rssi, int numLevels)
    {
        return mWifiManager.calculateSignalLevel(rssi, numLevels);
    }
    
    public void connect(WiFiNetwork wifiNetwork, Credentials credentials)
    {
        // Only starts the association; no state machine event is posted here.
        Log.i(TAG, "associating to access point: ", wifiNetwork.mSsid);
        mWifiManager.connect(wifiNetwork, credentials);
        Log.i(TAG, "initiated association procedure");
	}
	
    /**
     * Builds one instance of each state, including AnyState, which the transition table uses as a
     * wildcard source.
     */
    @Override
    protected void createStates()
    {
        mIdleState = new IdleState(this);
        mAnyState = new  AnyState(this);
        mLinkInitiatedState = new LinkInitiatedState(this);
        mLinkConnectingState = new LinkConnectingState(this);
        mObtainingIPState = new ObtainingIPState(this);
        mLinkConnectedState = new LinkConnectedState(this);
        mLinkDisconnectingState = new LinkDisconnectingState(this);
        mLinkDisconnectedState = new LinkDisconnectedState(this);
        mExitState = new ExitState(this);
    }
    
    /**
     * Delete entry in Android Access Ponts
     * @param configuration
     * @param disable - Set to true if want to disable this network, when deleting it. 
     */
	public void delete(WifiConfiguration configuration, boolean disable)
	{
	    // Used by removeConfiguration with disable set to false.
	    synchronized(this)
	    {
	        mWifiManager.delete(configuration, disable);
	    }
	}

	//This is to delete the SSID or network in android.
	public boolean delete(WiFiNetwork wifiNetwork, boolean disable)
	{
	    synchronized(this)
	    {
	        // Returns OMWifiManager's result for the delete.
	        return mWifiManager.delete(wifiNetwork, disable);
	    }
	}

    /**
     * @param network - Network that has to be disabled in Android System.
     */
    public void disableNetwork(WiFiNetwork network)
    {
        Log.i(TAG, "Disabling network..");
        mWifiManager.disableNetwork(network);
    }

	public void disconnect()
	{
	    synchronized(this)
	    {
	        // A false result is only logged; callers get no status.
	        boolean disconnect = mWifiManager.disconnect();

    		if (!disconnect)
    			Log.e(TAG, "disconnect returns: ", disconnect);
	    }
	}

	public WifiConfiguration findWifiConfiguration(String ssid, String wifiTag) 
	{
		return mWifiManager.findWifiConfiguration(ssid, wifiTag);
	}

	/**
	 * Get configured wifi access points
	 * @return list of access pts, null if no entry
	 */
	public List<WifiConfiguration> getConfiguredAccessPts()
	{
	    // The javadoc above states this is null when there are no entries, so callers check for
	    // both null and empty.
	    return mWifiManager.getConfiguredAccessPt();
	}

    @SuppressLint("NewApi")
    public OMWifiInfo getConnectionInfo()
    {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // A null connection info yields a placeholder with empty strings and -1 for network id and
        // frequency, not null.
        if (wifiInfo == null)
        {
            Log.e(TAG, "getConnectionInfo() is null!");
            // NOTE: return empty objects so no null pointer exceptions are thrown
            return new OMWifiInfo("", "",  false, 0, 0, "", -1, 0, -1, "", "");
        }
        // Frequency stays -1 below API 21, and the Passpoint fields stay empty below API 29.
        int frequency = -1;
        int sdkVersion = DeviceInfo.getAndroidSdkVersion();
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            frequency = wifiInfo.getFrequency();

        String passpointProviderFriendlyName = "";
        String passpointFqdn = "";
        if (sdkVersion >= Build.VERSION_CODES.Q)
        {
            passpointProviderFriendlyName = wifiInfo.getPasspointProviderFriendlyName();
            passpointFqdn = wifiInfo.getPasspointFqdn();
        }

        return new OMWifiInfo(wifiInfo.getSSID(), wifiInfo.getBSSID(), isHidden(wifiInfo), wifiInfo.getIpAddress(), wifiInfo.getLinkSpeed(), wifiInfo.getMacAddress(),
                wifiInfo.getNetworkId(), wifiInfo.getRssi(), frequency, passpointProviderFriendlyName, passpointFqdn);
    }

    //look in Android configured ap list for
    //the current obtained network config
    public WifiConfiguration getCurrentNetworkConfig()
    {
        Log.i(TAG, "getting current network wifiConfiguration");
        WifiInfo info = mWifiManager.getConnectionInfo();
        WifiConfiguration config = null;
        // Looks up the saved configuration by the active network id; stays null when there is no
        // connection info.
        if (info != null)
        {
            int networkId = info.getNetworkId();
            config = mWifiManager.getWifiConfig(networkId);
        }
        else
        {
            Log.i(TAG, "Current network WifiInfo is null");
        }
        return config;
    }

	public OMDhcpInfo getDhcpInfo()
	{
	    DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		// Unlike getConnectionInfo, this returns null when the platform has no DHCP data, so
		// callers must check.
		if (dhcpInfo != null)
    		return  new OMDhcpInfo(dhcpInfo.dns1, dhcpInfo.dns2,
    			dhcpInfo.gateway, dhcpInfo.ipAddress, dhcpInfo.leaseDuration, dhcpInfo.serverAddress);
		Log.e(TAG, "DHCPInfo is null");
		return null;
	}
	
    @Override
    public AbstractState getFinalState()
    {
        return mExitState;
    }

    @Override
    public AbstractState getInitialState()
    {
        return mIdleState;
    }

	public String getIpAddress()
	{
	    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
	    // Converts the packed int address with StringUtil; returns an empty string when there is
	    // no connection info.
	    if (wifiInfo != null)
	        return StringUtil.ipAddressToString(wifiInfo.getIpAddress());

	    Log.e(TAG, "ConnectionInfo is null!");
	    return ""; // NOTE: return empty so no null pointer exceptions are thrown
	}

    @Override
    public String getOwnerName()
    {
        // This machine reports no owner name.
        return null;
    }

	public String getSecurity()
	{
	    synchronized(this)
	    {
	        return mWifiManager.getSecurity();
	    }
	}

	public String getWifiConfigurationSecurity(WifiConfiguration config)
	{
	    synchronized(this)
	    {
	        return mWifiManager.getWifiConfigurationSecurity(config);
	    }
	}

	public int getWifiState()
	{
		return mWifiManager.getWifiState();
	}

    public void initialize(Context context, boolean supportsAutoMode, boolean deferRegistration)
    {
        // A second call, even with different arguments, is ignored: the machine starts, the
        // manager initializes and the handler is built once only.
        if (!mIsInitialized)
        {
            super.start();
            mWifiManager.initialize();
            mWifiHandler = new WifiHandler(context, supportsAutoMode);
            // With deferRegistration set, event registration is left to a later onResumeState
            // call.
            if (!deferRegistration)
            {
                mWifiHandler.registerEvent();
            }
            mIsInitialized = true;
        }
    }

	@Override
	protected void initializeTransitionTable() 
	{
	    // Only Idle accepts LinkInitiated; connecting may also start from Idle or restart from
	    // LinkConnected.
	    addTransition(LinkInitiatedEvent.class, mIdleState, mLinkInitiatedState);
	    addTransition(LinkConnectingEvent.class, mLinkInitiatedState, mLinkConnectingState);
	    addTransition(LinkConnectingEvent.class, mIdleState, mLinkConnectingState);
	    addTransition(LinkConnectingEvent.class, mLinkConnectedState, mLinkConnectingState);

	    // An address is only requested after connecting.
	    addTransition(ObtainIPAddrEvent.class, mLinkConnectingState, mObtainingIPState);

	    // LinkConnected is accepted from any state as well as from ObtainingIP.
	    addTransition(LinkConnectedEvent.class, mAnyState, mLinkConnectedState);
	    addTransition(LinkConnectedEvent.class, mObtainingIPState, mLinkConnectedState);

	    // IP, association and key failures all lead to LinkDisconnected; key failures are mapped
	    // only from the Initiated and Connecting states.
	    addTransition(LinkIPFailedEvent.class, mObtainingIPState, mLinkDisconnectedState);
	    addTransition(LinkAssociationFailedEvent.class, mLinkInitiatedState, mLinkDisconnectedState);
        addTransition(LinkAssociationFailedEvent.class, mLinkConnectingState, mLinkDisconnectedState);
        addTransition(LinkAssociationFailedEvent.class, mObtainingIPState, mLinkDisconnectedState);

	    addTransition(WifiKeyInvalidEvent.class, mLinkInitiatedState, mLinkDisconnectedState);
        addTransition(WifiKeyInvalidEvent.class, mLinkConnectingState, mLinkDisconnectedState);
        
	    // Disconnecting is entered only from the Connected, ObtainingIP and Connecting states.
	    addTransition(LinkDisconnectingEvent.class, mLinkConnectedState, mLinkDisconnectingState);
        addTransition(LinkDisconnectingEvent.class, mObtainingIPState, mLinkDisconnectingState);
        addTransition(LinkDisconnectingEvent.class, mLinkConnectingState, mLinkDisconnectingState);
	    // A disconnect from any state lands in LinkDisconnected, and only LinkDisconnectDone leads
	    // from there back to Idle.
	    addTransition(LinkDisconnectedEvent.class, mAnyState, mLinkDisconnectedState);

        addTransition(LinkDisconnectDoneEvent.class, mLinkDisconnectedState, mIdleState);

        // Limits time spent in LinkDisconnecting to MAX_DISCONNECT_TIMEOUT_SECS.
        setStateTimeout(mLinkDisconnectingState, MAX_DISCONNECT_TIMEOUT_SECS);
	}

	public boolean isAssociated()
	{
		return mWifiManager.isAssociated();
	}

    public boolean isConnectedOrConnecting()
    {
        return mWifiManager.isConnectedOrConnecting();
    }

    public boolean isIdle()
    {
        // Compares state identity, so this is true only for the mIdleState instance.
        return getCurrentState() == mIdleState;
    }

    public boolean isPskAvailable(WiFiNetwork wifiNetwork)
    {
        return mWifiManager.isPskAvailable(wifiNetwork);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public boolean isSuggestedEAPNetwork(WiFiNetwork wifiNetwork)
    {
        synchronized(this)
        {
            return mWifiManager.isSuggestedEAPNetwork(wifiNetwork);
        }
    }

    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        // Matches exact classes with equals, so a subclass of any listed event falls through to
        // the final false.
        final Class<? extends StateMachineEvent> eventType = event.getClass();

        if (eventType.equals(LinkInitiatedEvent.class))
        {
            return onLinkInitiated((LinkInitiatedEvent) event);
        }
        if (eventType.equals(LinkConnectingEvent.class))
        {
            return onLinkConnecting((LinkConnectingEvent)event);
        }
        if (eventType.equals(ObtainIPAddrEvent.class))
        {
            return onObtainingIP((ObtainIPAddrEvent)event);
        }
        if (eventType.equals(LinkIPFailedEvent.class))
        {
            return onLinkIPFailed((LinkIPFailedEvent)event);
        }
        if (eventType.equals(LinkConnectedEvent.class))
        {
            return onLinkConnected((LinkConnectedEvent) event);
        }
        if (eventType.equals(LinkAssociationFailedEvent.class))
        {
            return onLinkFailure((LinkAssociationFailedEvent) event);
        }
        // WifiKeyRequired and LinkAuthenticating events have no transition table entry but are
        // still forwarded to the callback here.
        if (eventType.equals(WifiKeyRequiredEvent.class))
        {
            return onWifiKeyRequired((WifiKeyRequiredEvent)event);
        }
        if (eventType.equals(WifiKeyInvalidEvent.class))
        {
                return onWifiKeyInvalid((WifiKeyInvalidEvent)event);
        }
        if (eventType.equals(LinkAuthenticatingEvent.class))
        {
            return onLinkAuthenticating((LinkAuthenticatingEvent)event);
        }
        if (eventType.equals(LinkAuthenticationFailed.class))
        {
            return onLinkAuthenticationFailed((LinkAuthenticationFailed)event);
        }
        if (eventType.equals(LinkDisconnectingEvent.class))
        {
            return onLinkDisconnecting((LinkDisconnectingEvent)event);
        }
        if (eventType.equals(LinkDisconnectedEvent.class))
        {
            return onLinkDisconnected((LinkDisconnectedEvent)event);
        }
        if (eventType.equals(LinkDisconnectDoneEvent.class))
        {
            return onLinkDisconnectDone((LinkDisconnectDoneEvent)event);
        }
        return false;
    }
    
    public void onResumeState()
    {
    	// Does nothing before initialize; afterwards it registers for events and starts periodic
    	// scans.
    	if (mWifiHandler != null)
    	{
    	    mWifiHandler.registerEvent();
    	    mWifiHandler.startPeriodicWifiScan();
    	}
    }
    
    public void onSuspendState()
    {
        // Reverses onResumeState by unregistering events and cancelling future scans.
        if (mWifiHandler != null)
    	{
    	    mWifiHandler.unregisterEvent();
    	    mWifiHandler.removeFutureWifiScans();
    	}

    }
    
    @Override
    public void onWifiLinkNotification(WifiLinkEvent event)
    {
        // The deferral applies only while initiating or connecting; in any other state a
        // disconnect is processed at once.
        if (getCurrentState() == mLinkConnectingState || getCurrentState() == mLinkInitiatedState)
        {
            if (event instanceof LinkDisconnectedEvent)
            {
                // We may receive link disconnect on 2 different state machines, for network switch
                // For onKeyInvalid, one coming from previous state machine (in disconnected state)
                // , and one coming from current state machine
                // Just broadcast them upwards when wifiLinkNotification is updated
                mDelayedEvent = event;
                Log.i(TAG, "Delaying " + event.getName());

                // Posted with a 2000 ms delay under DELAYED_LINK_DISCONNECTED, so it arrives on
                // its own unless removeEvent cancels it first.
                super.postEvent(event, 2000, DELAYED_LINK_DISCONNECTED);
                return;
            }
        }
        processWifiLinkEvent(event);
    }

    /**
     * Release the specified lock if held
     *
     * @param type
     * @return true if lock is reset, false otherwise
     */
    public boolean releaseLock(WifiLock type)
    {
        // Stays false for a type that matches no case, and otherwise holds whatever the chosen
        // lock's release returns.
        boolean unlocked = false;

        switch(type)
        {
            case WIFI_FULLPOWER_LOCK:
                unlocked = mWifiManager.mWifiFullPowerLock.release();
                break;
            case WIFI_SCAN_LOCK:
                unlocked = mWifiManager.mWifiScanOnlyLock.release();
            default:
                break;
        }

        return unlocked;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public int removeAllWifiSuggestions()
    {
        synchronized(this)
        {
            return mWifiManager.removeAllWifiSuggestions();
        }
    }

    /**
     * Remove configured network included in list
     * @param list
     */
    public void removeConfiguredNetworks(List<LazySsidManager.LazySsidInfo> list)
    {
        // A null or empty list is left untouched.
        if (list == null || list.size() <= 0)
            return;
    	// Expiry is compared with wall-clock milliseconds: an entry with expireTime 1000 is
    	// flushed at now 1500 unless its SSID is the connected one.
    	long now = System.currentTimeMillis();
    	// Read once before the loop; with no connection info, getConnectionInfo returns a
    	// placeholder, not null.
    	String currentSsid = getConnectionInfo().getSSID();
        Iterator<LazySsidManager.LazySsidInfo> iter_item = list.iterator();
        while (iter_item.hasNext())
        { 
        	LazySsidManager.LazySsidInfo item = iter_item.next();
        	long expiryTime = item.expireTime;
        	if (!item.ssid.equals(currentSsid) &&
        			now >= expiryTime)
        	{
        		Log.i(TAG, "flushing lazy entry ", item.toString());
        		// flush the item from lazy list
        		iter_item.remove();
        		// remove corresponding ssid configured in Android
        		removeConfiguration(item.ssid);
        	}
        }
    }

    public boolean removeNetworkConfig(WiFiNetwork network)
    {
        return mWifiManager.removeNetworkConfig(network);
    }

    public void removeNetworkConfigOrDisable(WiFiNetwork network)
    {
        synchronized(this)
        {
            Log.i(TAG, "initiating  disconnect to: ", network.mSsid);
            // Fallback chain: remove the network's config, else the active config; if both fail,
            // disable the network on API 23 and above, then disconnect.
            boolean removeNetworkConfig = mWifiManager.removeNetworkConfig(network);
            if (!removeNetworkConfig)
                removeNetworkConfig = mWifiManager.removeActiveNetworkConfig();
            if (!removeNetworkConfig && DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
            {
                Log.i(TAG, "Disabling Network for MarshMallow and above");
                mWifiManager.disableNetwork(network);
            }
            // Runs even after disableNetwork on API 23 and above, since removeNetworkConfig is
            // still false at that point.
            if (!removeNetworkConfig)
                mWifiManager.disconnect();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void removePasspointConfiguration(String providerId)
    {
        synchronized(this)
        {
            mWifiManager.removePasspointConfiguration(providerId);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void removeSuggestionEAPNetworks()
    {
        synchronized(this)
        {
            mWifiManager.removeSuggestionEAPNetworks();
        }
    }

    public boolean saveNetwork(WiFiNetwork network, Credentials credentials)
    {
		synchronized(this)
		{
			// Returns OMWifiManager's result for saving the configuration with the given
			// credentials.
			return mWifiManager.saveConfiguration(network, credentials);
		}
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean savePasspointNetwork(PasspointEntry passpointEntry, Credentials credentials, String packageName)
    {
        synchronized(this)
        {
            return mWifiManager.savePasspointConfiguration(passpointEntry, credentials, packageName);
        }
    }

    public void setNetworkConfigStore(NetworkConfigStore networkConfigStore)
    {
        // The null check keeps this call from failing if the manager is absent.
        if (mWifiManager != null)
            mWifiManager.setNetworkConfigStore(networkConfigStore);
    }

    public void uninitialize()
    {
    	synchronized(this)
    	{
    		// Only the manager is torn down; the handler stays registered and mIsInitialized stays
    		// true, so a later initialize call does nothing.
    		mWifiManager.uninitialize();
    	}
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void updateConnected(String ssid)
    {
        synchronized(this)
        {
            mWifiManager.updateConnected(ssid);
        }
    }

	public boolean updateKey(WiFiNetwork network)
	{
	    // Returns OMWifiManager's updatekey result for the network.
	    return mWifiManager.updatekey(network);
	}

    /**
     * WifiStateMachine's interface for reporting events (ConnectingEvent, ConnectedEvent, DisconnectingEvent,...)
     */
    public interface IWifiSMNotification
    {
        /**
         * Called synchronously from notifyConnectionManager for each event a handler forwards.
         */
        public void onWifiNotification(WifiLinkEvent event);
    }
}
