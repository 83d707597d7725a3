/*
 * Decides on entry whether the connection flow must pause until the app is in the foreground
 * before the internet check. It pauses only when the payload network has no valid SSID and
 * background location permission is missing. In that case it subscribes to app visibility events.
 * If the manager is activated, on Android versions other than Q with foreground login enabled, it
 * also posts a login notification and stays in this state. On Q it reads the live Wi-Fi info
 * instead and continues. Every other path, and the later foreground event, ends in
 * postPreAmIOnEvent, which assesses the network, hands the session id on and posts a PreAmIonEvent
 * with the AmIOn configuration.
 */
package com.sollevel.conn.states;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.WaitForAppForegroundPayload;
import com.sollevel.conn.sdk.Policy;
import com.sollevel.conn.sdk.WiFiInfoRequest;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;

import java.util.ArrayList;

public class WaitForAppForegroundState extends ConnectionState {
	
	private static String TAG = "WaitForAppForegroundState";
	/**
	 * Created anew in each onEnter but subscribed only when the state waits for the foreground;
	 * onExit unsubscribes it on every path.
	 */
	private AppVisibilityHandler mAppVisibilityHandler;
	
	/**
	 * Acts only on foreground transitions and ignores background ones. It cancels the login
	 * notification, then builds a network from the live Wi-Fi connection if there is one; with no
	 * connection it passes null so postPreAmIOnEvent uses the payload network.
	 */
	private class AppVisibilityHandler extends OMEventReceiver<AppVisibilityEvent> {
		@Override
		public void onEvent(AppVisibilityEvent appVisibilityEvent) {
			if (appVisibilityEvent.isInForeground()) {
				Log.i(TAG, "app is in foreground.");
				clearNotification();
				// app became visible
				OMWifiInfo wifiInfo = null;
				WiFiNetwork currWiFiNetwork = null;

				// check if application came to foreground due to a wifi interface connection
				// if yes, move to internet check state.
				wifiInfo = mConnectionManagerSM.getWifiConnectionInfo();
				String security = mConnectionManagerSM.getSecurity();

				if (wifiInfo != null) {
					Log.i(TAG, "current connected SSID:", wifiInfo.getSSID());
					// The third argument (security) is passed empty while the manager's security
					// string goes in as the enterprise security type, following getNetwork's
					// parameter order.
					currWiFiNetwork = getNetwork(wifiInfo.getSSID(),
							wifiInfo.getBssid(),
							"",
							wifiInfo.getRssi(),
							wifiInfo.getFrequency(),
							security);
					currWiFiNetwork.setPasspointFQDN(wifiInfo.getPasspointFqdn());

				}
				postPreAmIOnEvent(currWiFiNetwork);
			}
		}
	}
	
	public WaitForAppForegroundState(ConnectionManagerSM connectionManagerSM) {
		super(WaitForAppForegroundState.TAG, connectionManagerSM);
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		mAppVisibilityHandler = new AppVisibilityHandler();
		WiFiNetwork network = null;
		String networkName = null;
		
		// The cast requires a WaitForAppForegroundPayload; a null payload or a payload without a
		// network leaves networkName null for the SSID check below.
		ConnectivityPayload ptemp = (WaitForAppForegroundPayload)super.getPayload();
		
		if (ptemp == null) {
			Log.e(WaitForAppForegroundState.TAG, "received null payload during connection initiation");
		} else {
			network = (WiFiNetwork) ptemp.getNetwork();
			if (network != null) {
				networkName = network.getSSID();
			}
		}
		RuntimePermissionHelper runtimePermissionHelper = RuntimePermissionHelper.getInstance(mAppContext);
		
		// Both conditions must hold to wait: a valid SSID or background location permission sends
		// the flow straight to postPreAmIOnEvent with the payload network.
		if (!WiFiNetwork.isValidSSID(networkName) && !runtimePermissionHelper.hasBackgroundLocationPermission()) {
			/**
			 * The SSID is not known and the app has no background location permission:
			 * wait for the app to come to foreground, posting a login notification
			 * unless foreground login notification is disabled.
			 */
			/*
			 * Register for app visibility events
			 */
			EventCenter.getInstance().subscribe(AppVisibilityEvent.class, mAppVisibilityHandler);
			
			if (mConnectionManagerSM.isActivated()) {
				// Only on Android Q the current connection is read through WiFiInfoRequest and no
				// notification is posted; a null result keeps the payload network.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
					WifiInfo connInfo = WiFiInfoRequest.makeRequest(mAppContext);
					if (connInfo != null) {
						Log.i(TAG, "current connection:" + connInfo.toString());
						String security = mConnectionManagerSM.getSecurity();
						network = getNetwork(connInfo.getSSID(),
								connInfo.getBSSID(),
								"",
								connInfo.getRssi(),
								connInfo.getFrequency(),
								security);
						network.setPasspointOperatorFriendlyName(connInfo.getPasspointProviderFriendlyName());
						network.setPasspointFQDN(connInfo.getPasspointFqdn());
					}
				} else if (Policy.getForegroundLoginEnabled(mAppContext)) {
					// Returning here leaves the visibility subscription active, so
					// AppVisibilityHandler drives the next step once the app is foregrounded.
					sendNotification();
					// stay in current state, send event when app comes to foreground.
					return;
				} else {
					Log.i(TAG, "foreground login notification is disabled, proceeding with internet check");
				}
			} else {
				Log.i(TAG, "login notification is not posted, proceeding to internet check");
			}
		}
		postPreAmIOnEvent(network);
	}
	
	@Override
	public void onExit() {
		super.onExit();
		// un subscribe from events.
		EventCenter.getInstance().unsubscribe(mAppVisibilityHandler);
		/*
		 * Clear login notification(if any) from status bar.
		 */
		clearNotification();
	}
	
	private void sendNotification() {
		Log.i(TAG, "post login notification, as SSID name is not known");
		// Uses the shared LOGIN_NOTIFICATION_ID so clearNotification can cancel this notification
		// by the same id.
		NotificationManager mNotificationMngr = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		com.sollevel.conn.sdk.NotificationManager smcNotMgr = com.sollevel.conn.sdk.NotificationManager.getInstance();
		mNotificationMngr.notify(com.sollevel.conn.sdk.NotificationManager.LOGIN_NOTIFICATION_ID, smcNotMgr.getLoginNotification(mAppContext));
		
	}
	private void clearNotification() {
		NotificationManager mNotificationMngr = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMngr.cancel(com.sollevel.conn.sdk.NotificationManager.LOGIN_NOTIFICATION_ID);
	}
	
	/**
	 * Returns without posting when there is no payload; a non-null network argument takes
	 * precedence over the payload network. The Themis lookup is only broadcast, not awaited,
	 * before the network is assessed and the event posted.
	 */
	private void postPreAmIOnEvent(WiFiNetwork network) {
		ArrayList<AmIOnEntry> amIonList = null;
		ConnectivityPayload payload = (WaitForAppForegroundPayload)super.getPayload();
		if (payload == null) {
			Log.e(TAG, "no payload available, PreAmIonEvent not posted");
			return;
		}
		// currWiFiNetwork is dereferenced next, so the payload must carry a network whenever no
		// live one was built.
		WiFiNetwork currWiFiNetwork = (network==null) ? (WiFiNetwork)payload.getNetwork() : network;

		// here call findThemis on current wifi connection.
		if (!currWiFiNetwork.isThemisStatusKnown()) {
			Log.i(TAG, "Themis status not known! Checking..");
			EventCenter.getInstance().broadcast(new OMFindThemisStatusEvent(currWiFiNetwork));
		}
		// assess the current network
		mConnectionManagerSM.assessNetwork(currWiFiNetwork);

		// now pass the session id to the connection manager and accumulators.

		onHandleSessionId(currWiFiNetwork, payload.getConnectionMode());

		// Session handling runs first, so the accumulator attached below has already been given
		// the current session id.
		PreAmIonEvent event = new PreAmIonEvent(payload.getConnectionMode(),
				currWiFiNetwork);
		amIonList = Config.getInstance(mAppContext).getAmIOnList();
		
		// A null configured list falls back to a one-entry default list; that list is never null,
		// so the event always receives an AmIOn configuration.
		if (amIonList == null) {
			Log.e(TAG, "no AmIOn entry configured, getting default config");
			amIonList = getDefaultAmIOnList();
		}
		
		if (amIonList != null) {
			event.setAmIOnConfig(amIonList);
		}
		
		/* pass the accumulators */
		event.setAccumulator(super.getAccumulator());
		super.postEvent(event);
	}
	
	/**
	 * Wraps the WiFiNetwork constructor with a log line; arguments follow the order ssid, bssid,
	 * security, rssi, frequency, enterprise security type.
	 */
	private WiFiNetwork getNetwork(String ssid, String bssid, String security,
			int rssi, int frequency, String enterpriseSecurityType) {
		WiFiNetwork wiFiNetwork = new WiFiNetwork(ssid,
				bssid, security, rssi, frequency, enterpriseSecurityType);
		Log.i(TAG, "created instance for SSID:", ssid);
		return wiFiNetwork;
	}
	
	/*
	 * build a single AmIOn entry from the configured AmIOn URL and the
	 * default AmIOn response. This is used for scenario where AmIOn 
	 * entries are not configured. 
	 */
	private ArrayList<AmIOnEntry> getDefaultAmIOnList() {
		ArrayList<AmIOnEntry> amIonList = new ArrayList<AmIOnEntry>();
		
		amIonList.add(new AmIOnEntry(Config.getInstance(mAppContext).getAmIOnUrl(), AppParams.getAmIOnResponse(), Constants.USER_AGENT));
		
		return amIonList;
	}
	
	/**
	 * The manager handles the session for this network and mode first. The current session id is
	 * read only after that call and added to the accumulator tree alongside its connectionFlow
	 * child.
	 */
	private void onHandleSessionId(WiFiNetwork network,
			EnumConnectionMode connectionMode) {
		mConnectionManagerSM.onHandleSessionId(network, connectionMode);
		
		OMAccumulator conFlowAcc = super.getAccumulator().getAccumulator(
				"connectionFlow");
		// generate and set session id.
		ConnectionAccumulatorHelper.getInstance(mAppContext).addSessionId(
				super.getAccumulator(), conFlowAcc,
				mConnectionManagerSM.getCurrentSessionId());
	}
}
