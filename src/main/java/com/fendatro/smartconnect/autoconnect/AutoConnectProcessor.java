/*
 * Picks and connects to Wi-Fi networks automatically by reacting to event-center events. A
 * completed scan is passed through an optional callback, the POI handler, the connecting check,
 * the auto-connect setting and the suspension window before the selector's autoConnect gets the
 * network list. Connection-progress events update ipPending, credentialAutoConnectDisabled and
 * suspendUntil, which later scans and canAutoConnect read. The constructor subscribes the
 * receivers, start() loads the profile, creates the selector and subscribes again, and suspend()
 * pauses, drops several subscriptions and clears the selector and POI handler, so a non-null
 * controller means started.
 */
package com.fendatro.smartconnect.autoconnect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.OMEventListener;
import com.sollevel.eventcenter.OnAccountInfoChangedEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMThemisProbeStarted;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implement the functionality of selecting the network and connecting
 * to the selected network, accordingly to User's Preferences settings.
 *
 */

class AutoConnectProcessor
{
	private static final String LOG_TAG = "SMCNetworkProcessor";

	/**
	 * Non-null only between start() and suspend(); while it is null every completed scan is
	 * answered with no-connect reason 15.
	 */
	private SMCNetworkSelector controller;
	private final SmcConnectionManager connectionService;

	private final Context context;
	private NetworkCollection networkCollection;
	/**
	 * Written on every Wi-Fi state event; only the Wi-Fi enabled state counts as true.
	 */
	private boolean wifiEnabled;

	/* True while no IP address has been received for the current connection. */
	private boolean ipPending;

	private AvailableNetworksReceiver networkListReceiver;
	private ConnectionProgressReceiver progressReceiver;
	private ThemisProbeReceiver themisProbeReceiver;
	private WiFiStateReceiver wifiStateReceiver;
	private ScreenEventReceiver screenEventReceiver;
	private ScreenStateListener screenStateListener;
	private PreferenceProfileReceiver profileReceiver;

	private OMEventListener<OnAccountInfoChangedEvent> accountInfoListener;

	// Auto-connect is suspended until this time.
	private long suspendUntil;
	private final long userSuspendInterval;

	// disconnectLagInterval represents the time the processor should wait before looking for a new
	// network after a disconnect.
	private final long disconnectLagInterval;

	/**
	 * Set after a login failure with status 17100, reported directly or in the failover list, when
	 * credentials are not auto-assigned; cleared by an account change or a successful login to a
	 * username/password network, and passed to autoConnect on each scan.
	 */
	private boolean credentialAutoConnectDisabled;

	private ISMCPreferenceProfile preferenceProfile;

	/**
	 * Created by loadPreferenceProfile only when the active profile enables Wi-Fi POI, and set to
	 * null again by suspend().
	 */
	private PoiHandler poiSelector;

	/**
	 * When non-null it sees each pre-Q completed scan first and can consume it by returning true.
	 */
	private SmcConnectionManager.NetworkListCallback networksCallback;

	AutoConnectProcessor(Context context, SmcConnectionManager connectionService) {
		// Starts true so that a DISCONNECTED event before any RECEIVED_IP does not suspend
		// auto-connect.
		this.ipPending = true;
		// A deadline equal to the current time means no suspension is in force.
		this.suspendUntil = System.currentTimeMillis();
		this.credentialAutoConnectDisabled = false;
		this.context = context;
		this.connectionService = connectionService;

		// The resources hold seconds; for example a value of 30 becomes 30000 ms.
		userSuspendInterval =
				context.getResources().getInteger(R.integer.autoconnect_user_suspend_interval) * 1000;
		disconnectLagInterval =
				context.getResources().getInteger(R.integer.autoconnect_disconnect_lag_interval) * 1000;

		networkListReceiver = new AvailableNetworksReceiver();
		progressReceiver = new ConnectionProgressReceiver();

		themisProbeReceiver = new ThemisProbeReceiver();
		wifiStateReceiver = new WiFiStateReceiver();
		screenEventReceiver = new ScreenEventReceiver();
		screenStateListener = new ScreenStateListener();

		profileReceiver = new PreferenceProfileReceiver();
		networksCallback = null;

		registerAccountListener();

		EventCenter.getInstance()
				.subscribe(OMAvailableNetworksEvent.class, networkListReceiver);

		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressReceiver);

		EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);

		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventReceiver);

		EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, themisProbeReceiver);

		EventCenter.getInstance()
				.subscribe(OMPreferenceProfileChangeEvent.class, profileReceiver);
	}

	/**
	 * Turning Wi-Fi on clears the selector's history and ends any suspension; turning it off
	 * changes nothing here.
	 */
	private void onWifiEnabledChanged(boolean enabled) {
		if (enabled) {
			if (controller != null) {
				controller.flushHistory();
			}
			suspendAutoConnect(false);
		}
	}

	private class AvailableNetworksReceiver extends OMEventReceiver<OMAvailableNetworksEvent>
	{
		@Override
		public void onEvent(OMAvailableNetworksEvent event) {
			OMAvailableNetworksEvent.EnumUpdateType updateType;

			updateType = event.getUpdateType();
			// Scan-completed events are the only ones that reach selection; an assessment update
			// may retry the active network when auto-connect is on, and every other update type is
			// ignored.
			if (updateType != OMAvailableNetworksEvent.EnumUpdateType.ScanCompleted) {
				if (Config.getInstance(context).isAutoConnect() &&
						event.getUpdateType() == OMAvailableNetworksEvent.EnumUpdateType.AssessmentUpdate) {
					retryActiveNetwork(event);
				}

				/** consume other Network List Update Event **/
				return;
			}

			/** Only respond to completed scans */
			networkCollection = event.getNetworkList();

			// On Android Q and later the managed networks only become system suggestions and the
			// method returns, so none of the selection checks below run there.
			if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
				List<WiFiNetwork> managedNetworkList = networkCollection.getManagedNetworks(false);
				if (managedNetworkList != null && managedNetworkList.size() > 0) {
					com.sollevel.util.Log.d(LOG_TAG, "calling addNetworkSuggestions");
					connectionService.addNetworkSuggestions(managedNetworkList);
				} else {
					com.sollevel.util.Log.d(LOG_TAG, "Empty list of WiFi networks. Ignoring");
				}
				return;
			}

			List networks = networkCollection.getAllNetworks();

			// Null entries are skipped in the copied list; a callback returning true consumes the
			// scan before any selection.
			if (networksCallback != null) {
				ArrayList<WifiNetworkInfo> networksInfo = new ArrayList<WifiNetworkInfo>();

				if (networkCollection != null) {
					for (WiFiNetwork network : (List<WiFiNetwork>) networks) {
						if (network != null) {
							networksInfo.add(new WifiNetworkInfo(network));
						}
					}
				}

				if (networksCallback.onNetworksAvailable(networksInfo)) {
					return;
				}
			}

			// Checks run in a fixed order and the first one that fails reports its reason and
			// stops motion detection, e.g. a scan while connecting reports 14 even if auto-connect
			// is also off.
			if (controller == null) {
				reportNoConnectReason(15, true);
				com.sollevel.util.Log.i(LOG_TAG, "SDK is not in Activated state, don't process networks for selection");
				return;
			}

			if (poiSelector != null) {
				// A non-zero result from the POI handler ends processing; zero lets the remaining
				// checks run.
				int finalNoConnectReason = poiSelector.evaluateScan(networks);
				if (finalNoConnectReason != 0) {
					com.sollevel.util.Log.d(LOG_TAG, "NoConnectReasonConstant from Network Selector = " + finalNoConnectReason);
					reportNoConnectReason(finalNoConnectReason, true);
					return;
				}
			}

			if (connectionService.isConnecting()) {
				/** If we are already connected or connecting, don't consider if for connection */
				com.sollevel.util.Log.d(LOG_TAG, "Device is in connecting phase or already connected");
				reportNoConnectReason(14, true);
				return;
			}

			if (!Config.getInstance(context).isAutoConnect()) {
				com.sollevel.util.Log.d(LOG_TAG, "AutoConnect is disabled, don't do any action for selecting the network");
				reportNoConnectReason(10, true);
				return;
			}

			/** If suspended, return */
			if (System.currentTimeMillis() < suspendUntil) {
				com.sollevel.util.Log.d(LOG_TAG, "AutoConnect is suspend because of user interaction");
				reportNoConnectReason(4, true);
				return;
			}

			// Call AutoConnect
			int finalNoConnectReason = controller.autoConnect(networks, preferenceProfile,
					credentialAutoConnectDisabled);
			// Any result of zero or above is broadcast, but motion detection keeps running, unlike
			// the earlier exits.
			if (finalNoConnectReason > -1) {
				com.sollevel.util.Log.d(LOG_TAG, String.format("NoConnectReasonConstant from Network Selector %d", finalNoConnectReason));
				reportNoConnectReason(finalNoConnectReason, false);
			}
		}

		/**
		 * stopMD chooses whether activity detection is stopped before the reason is broadcast.
		 */
		private void reportNoConnectReason(int finalNoConnectReason, boolean stopMD) {
			if (stopMD) {
				stopMotionDetection();
			}
			connectionService.broadcastNoConnectReason(finalNoConnectReason);
		}

		private void stopMotionDetection() {
			ActivityDetectionUtil.stopDetection(context);
		}
	}

	private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			EnumConnectionStatus status = event.getStatus();

			// Every progress event cancels the POI timer before its status is handled.
			if (poiSelector != null) {
				poiSelector.cancelTimer();
			}

			switch (status) {
				case RECEIVED_IP:
					ipPending = false;
					break;

				// Each of these failures records the attempt; only user or auto connection modes
				// fall through and mark the IP as pending again.
				case ASSOCIATION_FAILED:
				case IP_CONFIG_FAILED:
				case CERTIFICATE_EXPIRED:
				case WIFI_KEY_INVALID:
				case CONNECTION_FAILED:
					if (poiSelector != null) {
						poiSelector.recordAttempt(event.getNetwork());
					}

					if (!isUserOrAutoMode(event.getConnectionMode())) {
						break;
					}

					// follow-through

				case AUTO_DISCONNECT:
					/** For the following failures */
					ipPending = true;
					break;

				case LOGIN_FAILED:
					if (poiSelector != null) {
						poiSelector.recordAttempt(event.getNetwork());
					}

					// Status 17100 blocks auto-connect to credential networks unless the
					// credentials were auto-assigned.
					if (event.getStatusCode() == 17100) {
						if (!UserPref.getInstance(context).isAutoAssignedCredentials()) {
							com.sollevel.util.Log
									.i(LOG_TAG, "Login failed. Disabling AutoConnect for credential based networks");
							credentialAutoConnectDisabled = true;
						}
					} else if (event.getStatusCode() == 21001) {
						// For 21001 nothing changes with user-entered credentials; with
						// auto-assigned ones, a user or auto mode connection marks the IP as
						// pending.
						if (!UserPref.getInstance(context).isAutoAssignedCredentials()) {
							return;
						} else {
							if (!isUserOrAutoMode(event.getConnectionMode())) {
								return;
							}
						}
						ipPending = true;
					} else {
						// Any other login failure code is checked against the failover error list
						// in the event's extras.
						boolean isCredentialsAutoAssigned = UserPref.getInstance(context)
								.isAutoAssignedCredentials();
						checkFailoverLogin(event.getExtras(), isCredentialsAutoAssigned);
					}
					break;

				case LOGIN_SUCCESS:
					boolean hasAutoAssignedCredentials = UserPref
							.getInstance(context).isAutoAssignedCredentials();
					// Auto-connect to credential networks is re-enabled only by a success on a
					// Wi-Fi network needing a username and password, and only with user-entered
					// credentials.
					if (!hasAutoAssignedCredentials && event.getNetwork() != null) {
						if (event.getNetwork() instanceof WiFiNetwork &&
								((WiFiNetwork) event.getNetwork()).requiresUsernamePassword()) {
							credentialAutoConnectDisabled = false;
						}
					}
					break;

				case DISCONNECTED:
					if (event.getNetwork() != null && event.getNetwork() instanceof WiFiNetwork) {
						WiFiNetwork disconnectedNetwork = (WiFiNetwork) event.getNetwork();
						// Acts only once an IP has been received. Without a saved configuration
						// for the SSID and security the drop counts as a user disconnect and
						// suspends for the full user interval; with one, only the short lag
						// applies and ipPending stays false.
						if (!ipPending) {
							if (!connectionService.hasSavedWifiConfigurations(disconnectedNetwork.getSSID(),
									disconnectedNetwork.getSecurity())) {
								com.sollevel.util.Log.i(LOG_TAG, "User initiated native disconnect. Suspending AutoConnect ",
										disconnectedNetwork.getSSID());
								suspendAutoConnect(true);
								ipPending = true;
							} else {
								com.sollevel.util.Log.i(LOG_TAG,
										"Device has lost association to the network. Suspending AutoConnect for a short interval");
								setSuspendUntil(disconnectLagInterval);
							}
						}
					}
					break;
				case DISCONNECTING:
					// Marking the IP as pending here means a DISCONNECTED that follows does not
					// suspend auto-connect.
					ipPending = true;
					break;

				default:
					break;
			}
		}

		private boolean isUserOrAutoMode(EnumConnectionMode mode) {
			return mode == EnumConnectionMode.AUTO_CONN || mode == EnumConnectionMode.USER_CONN;
		}

		/**
		 * checkFailoverLogin function checks if there was a failover attempt made and the failover
		 * state and on evaluation disables auto connection for credentials-based networks
		 *
		 * @param extras                - Contains Failover state information
		 * @param isUserAutoAssignCreds - boolean to check if user credentials are auto assigned
		 */

		private void checkFailoverLogin(Object extras, boolean isUserAutoAssignCreds) {
			// Disabling needs LoginFailedExtras whose failover list contains 17100 and
			// user-entered credentials; otherwise the flag keeps its value.
			boolean disableAutoConnectFailover = false;
			if (extras != null && extras instanceof LoginFailedExtras) {
				LoginFailedExtras loginFailedErrorExtra = (LoginFailedExtras) extras;
				List<Integer> redirectFailoverErrorList = loginFailedErrorExtra.getFailoverErrorList();
				disableAutoConnectFailover = (redirectFailoverErrorList != null) && (redirectFailoverErrorList
						.contains(17100));
			}

			if (disableAutoConnectFailover && !isUserAutoAssignCreds) {
				Log.i(LOG_TAG,
						"Login failed during failover. Disabling AutoConnect for credential based networks");
				credentialAutoConnectDisabled = true;
			}

		}

	}

	private class ThemisProbeReceiver extends OMEventReceiver<OMThemisProbeStarted>
	{
		public void onEvent(OMThemisProbeStarted event) {
			// A starting probe marks the IP as pending, so a later disconnect does not suspend.
			ipPending = true;
		}

	}

	private class WiFiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
	{
		public void onEvent(OMWiFiStateChangeEvent wifiStateChangeEvent) {
			// A null event counts as Wi-Fi enabled, which also flushes history and ends any
			// suspension.
			int state = wifiStateChangeEvent != null
					? wifiStateChangeEvent.getCurrentWiFiState()
					: WifiManager.WIFI_STATE_ENABLED;

			wifiEnabled = (state == WifiManager.WIFI_STATE_ENABLED);
			onWifiEnabledChanged(wifiEnabled);
		}
	}

	private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent>
	{
		public void onEvent(OMScreenEvent screenEvent) {
			if (screenEvent != null) {
				boolean screenOn = screenEvent.isScreenOn();

				// Screen changes reach the selector only while it exists between start() and
				// suspend().
				if (controller != null) {
					controller.onScreenStateChanged(screenOn);
				}
			}
		}
	}

	private class PreferenceProfileReceiver
			extends OMEventReceiver<OMPreferenceProfileChangeEvent>
	{
		public void onEvent(OMPreferenceProfileChangeEvent preferenceProfileChangeEvent) {
			com.sollevel.util.Log.i(LOG_TAG, "Preference profile is changed");
			loadPreferenceProfile();
		}
	}

	/**
	 * Passed to the selector in start(); a screen-on report ends any suspension.
	 */
	class ScreenStateListener
	{
		ScreenStateListener() {
			System.currentTimeMillis();
		}

		public void onScreenStateChanged(boolean screenOn) {
			System.currentTimeMillis();
			if (screenOn) {
				suspendAutoConnect(false);
			}
		}
	}

	private void setSuspendUntil(long suspend) {
		// Stores an absolute deadline: with now at 1000 ms and an interval of 5000 ms, scans
		// before 6000 ms report reason 4.
		suspendUntil = System.currentTimeMillis() + suspend;
	}

	/**
	 * Retries only when the status code is 107, the active network is Wi-Fi and present in the new
	 * scan list, its probe response is not empty and the needed credentials exist; the retry keeps
	 * the current connection mode.
	 */
	private void retryActiveNetwork(OMAvailableNetworksEvent event) {
		ConnectionStatus connState = connectionService.getConnectionState();
		ActiveNetwork activeNetwork = connectionService.getActiveNetwork();

		if (connState.getConnectionStatusCode() != 107
				|| activeNetwork == null || !(activeNetwork instanceof WifiNetworkInfo)) {
			return;
		}

		networkCollection = event.getNetworkList();
		String ssid = ((WifiNetworkInfo) activeNetwork).getSsid();
		String security = ((WifiNetworkInfo) activeNetwork).getSecurity();
		WiFiNetwork network = networkCollection.getNetwork(ssid, security);
		if (network == null) {
			return;
		}

		ConnectionManagerSM cm = ConnectionManagerSM
				.getInstance(context);
		Credentials creds = cm.getCredentials(network);

		if (network.hasEmptyThemisNetworksResponse()) {
			return;
		}
		if (!hasRequiredCredentials(network, creds)) {
			return;
		}

		connectionService.retryConnection(connState.getConnectionMode());
	}

	/**
	 * True when the network needs no username and password, when credentials are set, or when they
	 * came from the API.
	 */
	private boolean hasRequiredCredentials(WiFiNetwork network, Credentials creds) {
		if (network.requiresUsernamePassword()) {
			if (!AccountUtil.areCredentialsSet(context, creds)) {
				if (!creds.isCredentialsFromAPI()) {
					com.sollevel.util.Log.d(LOG_TAG, "Will not proceed to login as credentials are missing");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs from both the constructor and start(). Any listener attached earlier is detached first,
	 * so only the one created last stays attached, and that is the one suspend() detaches.
	 */
	private void registerAccountListener() {
		if (accountInfoListener != null) {
			EventManager.getInstance().detachListener(accountInfoListener);
		}
		accountInfoListener = new OMEventListener<OnAccountInfoChangedEvent>(OnAccountInfoChangedEvent.class) {

			@Override
			public void onEvent(OnAccountInfoChangedEvent event) {
				Log.i(LOG_TAG, "account changed");
				// Changed account info re-enables auto connect for credential based networks.
				credentialAutoConnectDisabled = false;

				if (controller != null) {
					controller.refreshCredentials();
				}
			}

		};

		EventManager.getInstance().attachListener(accountInfoListener);
	}

	/**
	 * Reads the active profile from the manager; motion flags are copied only when tracking is
	 * enabled, and each load whose profile enables POI builds a new POI handler. An SMCException
	 * is logged and the previous profile is kept.
	 */
	private void loadPreferenceProfile() {
		try {
			PreferenceProfileManager preferenceProfileManager =
					SolleVel.getSMCPreferenceProfileManager();
			if (preferenceProfileManager != null) {
				preferenceProfile = preferenceProfileManager.getActive();
				if (preferenceProfile != null) {
					if (preferenceProfile
							.getIsMotionTrackingEnabled()) {
						ActivityDetectionUtil.setMovingConfigFlag(preferenceProfile.getMotionFlag());
					}

					if (preferenceProfile.getIsWiFiPOIEnable()) {
						poiSelector = new PoiHandler(context, connectionService, this);
					}
				}
			}
		} catch (SMCException e) {
			com.sollevel.util.Log.e(LOG_TAG,
					"Exception in PreferenceProfileChangeReceiver" + e.toString());
		}
	}

	/**
	 * Pauses and uninitializes the selector, then lets the POI handler react before both are
	 * dropped. The scan and profile receivers stay subscribed, so later scans are answered with
	 * reason 15.
	 */
	void suspend() {
		if (controller != null) {
			controller.pauseAutoConnect();

			EventManager.getInstance().detachListener(accountInfoListener);
			EventCenter.getInstance().unsubscribe(progressReceiver);
			EventCenter.getInstance().unsubscribe(wifiStateReceiver);
			EventCenter.getInstance().unsubscribe(screenEventReceiver);
			EventCenter.getInstance().unsubscribe(themisProbeReceiver);

			controller.uninitialize();

			if (poiSelector != null) {
				poiSelector.onSuspendState();
			}

			controller = null;
			poiSelector = null;
		} else {
			com.sollevel.util.Log.i(LOG_TAG, "Auto Connect is not initialized");
		}
	}

	/**
	 * A user-initiated call suspends for the user interval; otherwise the deadline becomes now,
	 * ending any suspension at once.
	 */
	void suspendAutoConnect(boolean userInitiated) {
		long suspend = userInitiated ? userSuspendInterval : 0;
		setSuspendUntil(suspend);
	}

	/**
	 * Refuses only when the active network is Wi-Fi and either suspension is in force or the
	 * candidate has the same SSID; with no active network or a non-Wi-Fi one the suspension is not
	 * checked.
	 */
	boolean canAutoConnect(WiFiNetwork network) {
		ActiveNetwork activeNetwork = connectionService.getActiveNetwork();
		if (activeNetwork != null && activeNetwork instanceof WifiNetworkInfo) {
			if (System.currentTimeMillis() < suspendUntil ||
					network.isSsidSame(((WifiNetworkInfo) activeNetwork).getSsid())) {
				return false;
			}
		}
		return true;
	}

	NetworkCollection getNetworkCollection() {
		return networkCollection;
	}

	/**
	 * Loads the profile before creating the selector and re-attaches the account listener and
	 * receivers that suspend() removed, so start() may follow suspend().
	 */
	void start() {
		loadPreferenceProfile();
		registerAccountListener();

		controller = new SMCNetworkSelector(context, connectionService,
				screenStateListener);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressReceiver);
		EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);
		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventReceiver);
		EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, themisProbeReceiver);

		EventCenter.getInstance()
				.subscribe(OMPreferenceProfileChangeEvent.class, profileReceiver);
	}

}
