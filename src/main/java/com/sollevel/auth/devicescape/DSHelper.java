/*
 * Connects the app to an external hotspot-login library held in mOMDSHotspot, through a lazily
 * created process-wide singleton. Login, logout, registration-data lookup and log upload each run
 * on a worker thread, and their results go back out as local broadcasts using the ACTION_*
 * constants. The library reports login progress as local broadcasts. The inner receiver maps each
 * one to an integer result code and posts it to a main-looper handler, which the authentication
 * timeout also feeds. The handler acts on the first message of each attempt, then ignores the rest
 * until doHotspotLogin resets mAuthResultSent. On a failed result it runs a connectivity test
 * before reporting.
 */
package com.sollevel.auth.devicescape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devicescape.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.auth.AuthTimeout;
import com.sollevel.auth.AuthTimeoutCallback;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.DsPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.SimpleStopWatch;
import com.sollevel.util.iPassThread;

import java.net.InetAddress;
import java.util.List;

/**
 * Implements AuthTimeoutCallback so that an AuthTimeout started by startAuthenticationTimer can
 * report expiry through onAuthTimeout, which turns it into a handler message.
 */
public class DSHelper implements AuthTimeoutCallback
{
	/**
	 * Created on the first getInstance call and never cleared here, so the Context passed first is
	 * the one every later call uses.
	 */
	private static DSHelper mInstance;
	private final static String TAG = "OM.DSHelper";

	/**
	 * Registered with LocalBroadcastManager in the constructor, so it only sees broadcasts sent
	 * through that manager inside this process.
	 */
	private HotspotBroadcastReceiver mBroadcastReceiver;

	private Context mContext = null; 

	/**
	 * At most one live timer: startAuthenticationTimer stops and replaces any existing one, and
	 * both stopAuthenticationTimer and sendLogoutResult stop it and set it to null.
	 */
	private AuthTimeout mAuthTimeout; 

	// authentication timeout passed to AuthTimeout
	private static final int MAX_AUTHENTICATION_TIMEOUT = 40;

	/**
	 * The failing result saved by the handler just before it runs the connectivity test;
	 * TestAmIOnCallback broadcasts it if the test does not report CONNECTED.
	 */
	private int mErrorCode;
	/**
	 * Static and bound to the main looper, so messages from the receiver, the login worker thread
	 * and the timeout are all handled one at a time on the main thread.
	 */
	private static Handler mAuthResultHandler;
	/**
	 * Reset to false at the start of each doHotspotLogin and set to true once the handler has
	 * acted. After that, a timeout that fires after a response, or a second response, is dropped.
	 */
	public static boolean mAuthResultSent = false;

	public static final String ACTION_DSREGDATA_AVAILABLE = "com.iPass.intent.DSRegData_Available";
	public static final String ACTION_LOGIN_STATUS = "com.iPass.intent.DSLoginStatus";
	public static final String ACTION_LOGOUT_STATUS = "com.iPass.intent.DSLogoutStatus";
	public static final String ACTION_LOGIN_STARTED = "com.iPass.intent.DS.login_started";

	public static final String EXTRA_LOGOUT_RESULT = "results";
	/**
	 * Both result extras use the key "results"; login and logout results are told apart by the
	 * intent action, not by the key.
	 */
	public static final String EXTRA_LOGIN_RESULT = "results";
	public static final String EXTRA_TC_MESSAGE = "tcmessage";
	public static final String EXTRA_HOTSPOTLOGIN_SEQUENCE = "sequence";

	private OMDSHotspot mOMDSHotspot;

	// handler messages for the auth result handler

	private static final int HMSG_DS_AUTH_RESPONSE = 1;
	private static final int HMSG_DS_INTERNET_TEST_SUCCESS = 2;
	/**
	 * A timeout message also carries 18101 in arg1, and the handler sets result to 18101 for this
	 * message type whatever arg1 holds.
	 */
	private static final int HMSG_DS_AUTH_TIMED_OUT = 3;

	/**
	 * Login and logout share this one worker slot. While its thread is alive, both refuse to start
	 * and return DS_CONNECT_ERROR without sending any broadcast.
	 */
	private iPassThread mThread;

	// request ID used for the connectivity test
	private final int REQUEST_ID = 12;

	/**
	 * Subscribed to EventCenter in the constructor; null events are dropped before they reach
	 * onConnectionEvent.
	 */
	private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent> {
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			if (event != null) {
				onConnectionEvent(event);
			}
		}
	}

	/**
	 * Only a CONNECTED status on a WIFI network starts a log upload; CONNECTED on another network
	 * type is only logged, and every other status is ignored.
	 */
	public void onConnectionEvent(OMConnectionProgressEvent event) {
		switch( event.getStatus() ) {
		case CONNECTED:
			if( event.getNetworkType() == EnumOMNetworkType.WIFI ) {
				Log.i(TAG, "connected to WIFI network, calling DSService uploadlog");
				hotspotUploadLogs();
			}
			else {
				Log.i(TAG, "connected to network type other than Wi-Fi");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized so that two threads calling for the first time still create a single instance;
	 * the context argument is ignored once the instance exists.
	 */
	public static synchronized DSHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DSHelper(context);
		}

		return mInstance;
	}

	/**
	 * The handler is created before the receiver is registered, because handleHotspotState posts
	 * to mAuthResultHandler.
	 */
	private DSHelper(Context context) {
		mContext = context;

		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectivityEventListener());
		mOMDSHotspot = new OMDSHotspot(mContext);
		mAuthResultHandler = new Handler(Looper.getMainLooper(), new DSAuthResultCallBack());

		mBroadcastReceiver = new HotspotBroadcastReceiver();
		mBroadcastReceiver.register();
		Log.i(TAG, "initialized DSHelper");
	}

	/**
	 * Utility class to receive broadcast intent from DS Service
	 */
	public class HotspotBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Method invoked when an intent matched by the intent-filter that the broadcaster has registered with is broadcast
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any exception is logged and swallowed, so a malformed intent cannot escape from
			// onReceive.
			try {
				handleIntent(context, intent);
			}
			catch (Exception ie) {
				com.sollevel.jsonlog.connection.Log.e(TAG, "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
			}
		}

		/**
		 * Method to register for broadcast intents
		 */
		public void register() {
			// These six actions are exactly the ones processIntent maps to result codes; any other
			// action is dropped there.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.devicescape.hotspot.LOGIN_STARTED");
			filter.addAction("com.devicescape.hotspot.LOGIN_FAILED");
			filter.addAction("com.devicescape.hotspot.LOGIN_NO_ACCOUNT");
			filter.addAction("com.devicescape.hotspot.LOGIN_NONE_REQUIRED");
			filter.addAction("com.devicescape.hotspot.LOGIN_SUCCESSFUL");
			filter.addAction("com.devicescape.hotspot.LOGIN_NEED_TC_ACCEPT");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
		}

		public void unregister()
		{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
		}

		/**
		 * Method to process the incoming Intent
		 * @param intent Intent passed by the system for the app to process
		 */
		private void handleIntent(Context context, Intent intent) {
			// Logs the raw action and then delegates. If processing throws, the exception message
			// is logged and nothing is posted for this intent.
			try {
				String action = "recieved intent:" + intent.getAction();
				com.sollevel.jsonlog.connection.Log.i(TAG, action);
				processIntent(context, intent);
			}
			catch (Exception ie) {
				com.sollevel.jsonlog.connection.Log.e(TAG, "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
				com.sollevel.jsonlog.connection.Log.e(TAG, ie.getMessage());
			}
		}

		/**
		 * Process the incoming intent
		 * @param intent Intent to process
		 */
		private void processIntent(Context context, Intent intent) {
			String action;

			String pkg = intent.getPackage();
			// An intent passes only if its action is ACTION_SCREEN_ON or its package is set to
			// this app's package. For example, LOGIN_SUCCESSFUL with a null package is rejected
			// here.
			if( !(intent.getAction().equals(Intent.ACTION_SCREEN_ON) || ((pkg != null) && pkg.equals(context.getPackageName()))))
			{
				com.sollevel.jsonlog.connection.Log.i(TAG, String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
				return;
			}

			action = intent.getAction();

			// LOGIN_STARTED maps to 90, LOGIN_NEED_TC_ACCEPT maps to 106, and the other four map
			// to DSWrapper constants. An action that passed the filter but is not listed, such as
			// ACTION_SCREEN_ON, returns with no further work.
			int result;
			if (action.equals("com.devicescape.hotspot.LOGIN_STARTED")) 
				result = 90;
			else if (action.equals("com.devicescape.hotspot.LOGIN_FAILED")) 
				result = DSWrapper.DS_CONNECT_LOGIN_FAILED;
			else if (action.equals("com.devicescape.hotspot.LOGIN_NO_ACCOUNT")) 
				result = DSWrapper.DS_CONNECT_NO_CREDENTIALS;
			else if (action.equals("com.devicescape.hotspot.LOGIN_NONE_REQUIRED")) 
				result = DSWrapper.DS_CONNECT_OK_NO_LOGIN;
			else if (action.equals("com.devicescape.hotspot.LOGIN_SUCCESSFUL")) 
				result = DSWrapper.DS_CONNECT_OK;
			else if (action.equals("com.devicescape.hotspot.LOGIN_NEED_TC_ACCEPT")) 
				result = 106;
			else
				return;

			handleHotspotState(result, intent);
		}

		private void handleHotspotState(int result, Intent intent) {
			// Stays 0 for LOGIN_FAILED and 106, because the switch only asks the library for a
			// sequence in the other four cases.
			long sequence = 0;

			try {
				String ssidName = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				SSID ssid = null;
				// The SSID object is built only when both the ssid and bssid extras are present;
				// otherwise null is passed to the log calls below.
				if ((ssidName != null) && (bssid != null)) {
					ssid = new SSID(ssidName);
					ssid.toString();
				}

				// log SSID and BSSID
				com.sollevel.jsonlog.connection.Log.i(TAG, "handleHotspotState: ssid=" + ssidName + "; bssid=" + bssid);

				switch (result) {
					case DSWrapper.DS_CONNECT_OK:
						sequence = mOMDSHotspot.hotspotGetSequence();
						com.sollevel.jsonlog.connection.Log.i(TAG, "LOGIN_SUCCESSFUL", ssid, mContext);
						break;
					case DSWrapper.DS_CONNECT_OK_NO_LOGIN:
						sequence = mOMDSHotspot.hotspotGetSequence();
						com.sollevel.jsonlog.connection.Log.i(TAG, "LOGIN_NONE_REQUIRED", ssid, mContext);
						break;
					case 90:
						sequence = mOMDSHotspot.hotspotGetSequence();
						break;
					case DSWrapper.DS_CONNECT_NO_CREDENTIALS:
						sequence = mOMDSHotspot.hotspotGetSequence();
						com.sollevel.jsonlog.connection.Log.i(TAG, "LOGIN_NO_ACCOUNT", ssid, mContext);
						break;
					case DSWrapper.DS_CONNECT_LOGIN_FAILED:
						com.sollevel.jsonlog.connection.Log.i(TAG, "LOGIN_FAILED", ssid, mContext);
						break;
					case 106:
						com.sollevel.jsonlog.connection.Log.i(TAG, "DS_CONNECT_NEED_TC_ACCEPT", ssid, mContext);
						break;
				}

				// 90 only announces the start and does not go through the handler, so it neither
				// stops the timer nor sets mAuthResultSent. 106 asks for the terms text. Every
				// other code becomes a handler response message.
				if (result == 90) {
					sendLoginStarted(sequence);
				} else if (result == 106) {
					sendTCAcceptRequest(result);
				} else {
					Message msg = new Message(); 
					msg.what = HMSG_DS_AUTH_RESPONSE; 
					msg.arg1 = result; 
					// The long is autoboxed to a Long, which is the type getSequence checks for
					// with instanceof before reading it back.
					msg.obj = sequence;
					mAuthResultHandler.sendMessage(msg); 
				}
			}
			catch (Exception ie) {
				com.sollevel.jsonlog.connection.Log.e(TAG, ie.getMessage());
			}
		}
	}

	/**
	 * trigger login in a seperate thread and return immediately.  
	 * @return 153 if not initialized, 151 if registration is pending, 255 if the thread is busy, else 50
	 */
	int login() {
		// Check if _dsHotspot is initialized or not
		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "HotSpot is not initialized");
			sendResult(153, 0);
			return 153; // Not initialized
		}

		// Aborts only when DS is neither registered nor on its first connection, so the first
		// connection is allowed before registration completes.
		if (!DsPref.getInstance(mContext).isDsRegistered() && !DsPref.getInstance(mContext).isDsFirstConnection()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "DSService registration pending, login aborted");
			sendResult(DSWrapper.DS_CONNECT_REG_PENDING, 0);
			return DSWrapper.DS_CONNECT_REG_PENDING; // registration pending
		}
		
		if (mThread != null && mThread.isAlive()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "DSService thread in use, login aborted");
			return DSWrapper.DS_CONNECT_ERROR;
		}

		// Do the code that connects to the specific network
		mThread = new iPassThread(new Runnable() {
			// Posts DS_CONNECT_ERROR as a response. The handler treats it as a failure, so it
			// saves the code and runs the connectivity test.
			private void reportTransportNotAvailable() {
				Message msg = new Message(); 
				msg.what = HMSG_DS_AUTH_RESPONSE; 
				msg.arg1 = DSWrapper.DS_CONNECT_ERROR;
				mAuthResultHandler.sendMessage(msg);
			}

			@Override
			public void run() {
				// Set DNS servers here based on active network interface 
				if (DeviceInfo.getAndroidSdkVersion() >= 21) {
					NetworkTransportHelper networkTransportHelper = 
							NetworkTransportHelper.getInstance(mContext);
					Network network = networkTransportHelper.getTransportNetwork();
					if (network == null) {
						com.sollevel.jsonlog.connection.Log.e(TAG, "Wifi TransportNetwork not Available");
						reportTransportNotAvailable();
						return;
					}

					ConnectivityManager connectivityManager = 
							(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					LinkProperties linkProperties = 
							connectivityManager.getLinkProperties(network);
					// With no link properties there are no DNS servers to hand over, so the
					// attempt ends with an error message and doHotspotLogin is never reached.
					if (linkProperties == null) {
						com.sollevel.jsonlog.connection.Log.e(TAG, "LinkProperties not available");
						reportTransportNotAvailable();
						return;
					}

					// pass the dns servers of the transport network to DS
					List<InetAddress> dnsServers = linkProperties.getDnsServers();
					boolean status = mOMDSHotspot.hotspotSetDnsServers(dnsServers);
					com.sollevel.jsonlog.connection.Log.i(TAG, "hotspotSetDnsServers status=", status);
				}

				// Runs on this worker thread, so hotspotLogin does not run on the caller's thread.
				doHotspotLogin();		
			}
		});
		mThread.start();

		// Returned as soon as the thread starts. The real outcome arrives later as an
		// ACTION_LOGIN_STATUS broadcast from the handler or the connectivity test.
		return DSWrapper.DS_CONNECT_OK;
	}

	/**
	 * trigger logout in a seperate thread and return immediately.  
	 * @return 153 if not initialized, 255 on failure, else the result of doLogout
	 */
	int logout() {
		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "HotSpot is not initialized");
			sendResult(153, 0);
			return 153; // Not initialized
		}

		// Keeps DS_CONNECT_ERROR as the result if doLogout throws before returning.
		int result = DSWrapper.DS_CONNECT_ERROR;
		try {
			result = doLogout();

		} 
		catch (Exception e) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "exception in logout:", e.getMessage());
		} 

		return result;
	}

	/**
	 * Sequence 0 is passed wherever no library sequence exists, for example on guard failures and
	 * on connectivity-test results.
	 */
	void sendResult(int result, long sequence) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOGIN_STATUS);
		intent.putExtra(EXTRA_LOGIN_RESULT, result);
		intent.putExtra(EXTRA_HOTSPOTLOGIN_SEQUENCE, sequence);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

	}

	/**
	 * Makes a new tester on each call with request ID 12; its callback sends the final broadcast
	 * for a failed login.
	 */
	private void performAmIonTest() {
		TestAmIOn theTestAmIon = new TestAmIOn();
		theTestAmIon.registerCallback(new TestAmIOnCallback());
		theTestAmIon.testConnection(mContext, REQUEST_ID);
	}

	/**
	 * If the test reports CONNECTED, the stored failure is replaced by DS_CONNECT_OK with sequence
	 * 0. For example, LOGIN_FAILED while the internet is reachable is broadcast as DS_CONNECT_OK.
	 */
	private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback {
		@Override
		public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS connectState, int respType) {
			if (connectState == TestAmIOn.INTERNET_STATUS.CONNECTED) {
				com.sollevel.jsonlog.connection.Log.i(TAG, "login fail connectivity check amIon result: CONNECTED");
				sendResult(DSWrapper.DS_CONNECT_OK, 0);
			} else {
				com.sollevel.jsonlog.connection.Log.i(TAG, "login fail connectivity check amIon result: Not connected");
				sendResult(mErrorCode, 0);
			}
		}
	}

	private boolean isLoginResultNeedTCAccept(int result) {
		boolean needTC = false;

		if (result == 106) {
			needTC = true;
		}

		com.sollevel.jsonlog.connection.Log.i(TAG, "isLoginResultNeedTCAccept=", needTC);
		return needTC;
	}

	/**
	 * Four codes count as success: DS_CONNECT_OK, DS_CONNECT_OK_NO_LOGIN,
	 * DS_CONNECT_OK_NO_LOGIN_NOTICE and DS_CONNECT_OK_NOTICE.
	 */
	private boolean isLoginResultSuccess(int result) {
		boolean success = false;

		if ((result == DSWrapper.DS_CONNECT_OK) ||
				(result == DSWrapper.DS_CONNECT_OK_NO_LOGIN) || 
				(result == DSWrapper.DS_CONNECT_OK_NO_LOGIN_NOTICE) ||
				(result == DSWrapper.DS_CONNECT_OK_NOTICE)) {
			success = true;
		}
		
		return success;
	}

	class DSAuthResultCallBack implements Handler.Callback {
		/**
		 * Returns 0 when obj is null or not a Long, as with timeout and transport-error messages,
		 * which set no obj.
		 */
		private long getSequence(Message msg) {
			long sequence = 0;
			try {
				if ((msg.obj != null) && (msg.obj instanceof Long)) {
					sequence = ((Long) msg.obj).longValue();
				}

			}
			catch (Exception ie) {
				com.sollevel.jsonlog.connection.Log.e(TAG, ie.getMessage());
			}

			return sequence;
		}

		@Override
		public boolean handleMessage(Message msg) {

			// Returning true marks the message as handled, even though it is ignored once this
			// attempt's result is in.
			if( mAuthResultSent ) return true;

			try {
				com.sollevel.jsonlog.connection.Log.i(TAG, "DSAuthResultCallBack enter");

				int result = msg.arg1; 

				switch( msg.what ) {
				case HMSG_DS_AUTH_TIMED_OUT:
					result = 18101;
					break;
				// Stopping the timer here keeps it from posting a timeout later. When DS is not
				// registered no timer was started, and stopAuthenticationTimer returns early.
				case HMSG_DS_AUTH_RESPONSE:
					// stop auth timer since we have a response
					stopAuthenticationTimer();
					break;
				default:
					com.sollevel.jsonlog.connection.Log.i(TAG, String.format("unknown message received = %d", msg.what));
					break;
				}

				// Send login result, or check connectivity on failure
				if (isLoginResultSuccess(result)) {
					long sequence = getSequence(msg);
					sendResult(result, sequence);
				} else {
					mErrorCode = result;
					performAmIonTest();
				}
				// Set on both branches, so once the connectivity test has started, later messages
				// for this attempt are dropped while that test is still pending.
				mAuthResultSent = true;

				// first connection attempt completed. so flag it
				if (isLoginResultSuccess(result) && DsPref.getInstance(mContext).isDsFirstConnection()) {
					com.sollevel.jsonlog.connection.Log.i(TAG, "DS first connect attempt done with SUCCESS");
					DsPref.getInstance(mContext).setFirstConnectionDone();
				}
				
				com.sollevel.jsonlog.connection.Log.i(TAG, String.format("DSAuthResultCallBack exit message=%d result=%d", msg.what, result));
			}
			catch( Exception e ) {
				com.sollevel.jsonlog.connection.Log.e( TAG, e );
			}

			return true;		
		}
	}

	/**
	 * trigger login
	 * @return -1 if not able to authenticate, else the result of hotspotLogin
	 */
	private int doHotspotLogin() {
		// Stays -1 if anything throws before hotspotLogin returns.
		int result = -1;
		try {
			com.sollevel.jsonlog.connection.Log.d(TAG, "doHotspotLogin entry");

			// Start login to the hotspot
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

			// Reset before the timer and the login start, so the handler accepts this attempt's
			// messages; the timer is started before hotspotLogin so a login that never reports
			// still ends in a timeout.
			mAuthResultSent = false;
			startAuthenticationTimer();

			SimpleStopWatch loginTimer = new SimpleStopWatch();
			loginTimer.start();
			result = mOMDSHotspot.hotspotLogin(wm);

			com.sollevel.jsonlog.connection.Log.d(TAG, "doHotspotLogin Exit");
		}
		catch (Exception e) {
			com.sollevel.jsonlog.connection.Log.e(TAG, e);
		}

		return result;
	}

	/**
	 * Applies the same three guards as login. It returns 20 once the thread has started, and the
	 * real outcome arrives as an ACTION_LOGOUT_STATUS broadcast.
	 */
	private int doLogout() {
		// Check if _dsHotspot is initialized or not
		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "_dsHotspot not initialized, login aborted");
			sendResult(153, 0);
			return 153; // Not initialized
		}

		if (!DsPref.getInstance(mContext).isDsRegistered() && !DsPref.getInstance(mContext).isDsFirstConnection()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "DSService registration pending, logout aborted");
			sendResult(DSWrapper.DS_CONNECT_REG_PENDING, 0);
			return DSWrapper.DS_CONNECT_REG_PENDING; // registration pending
		}
		
		// Check if the DS thread is still running
		if (mThread != null && mThread.isAlive()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "DSService thread in use, logout aborted");
			return DSWrapper.DS_CONNECT_ERROR;
		}
		
		mThread = new iPassThread(new Runnable() {
			@Override
			public void run() {
				try {
					// If hotspotDisconnect throws, the exception is only logged and no logout
					// broadcast is sent.
					int result = mOMDSHotspot.hotspotDisconnect();
					com.sollevel.jsonlog.connection.Log.i(TAG, "hotspotDisconnect result=", result);
					sendLogoutResult(result);
				} catch (Exception e) {
					com.sollevel.jsonlog.connection.Log.e(TAG, e.getMessage());
				}
			}
		});
		mThread.start();

		return 20; 
	}

	/**
	 * Returns false when mOMDSHotspot is null; otherwise returns the library's own initialised
	 * state.
	 */
	boolean isHotSpotInitialized() {
		boolean bInitialized = false;

		if (mOMDSHotspot != null) {
			bInitialized = mOMDSHotspot.isHotSpotInitialized();
		}

		return bInitialized;
	}

	private void retrieveRegData() {
		com.sollevel.jsonlog.connection.Log.i(TAG, "retrieveRegData called");

		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "retrieveRegData: DS library was not initialized");
			return;
		}

		// log if we are running on 64 bit device
		if (mOMDSHotspot.is64Bit()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "retrieving DS registration data on 64bit device.");
		}

		// Reinitialises the library before reading the eight encoded values, which are put under
		// fixed bundle keys and broadcast with ACTION_DSREGDATA_AVAILABLE.
		mOMDSHotspot.reinitHotspot(mContext);
		String uuid = mOMDSHotspot.hotspotUuidEncoded();
		String sig = mOMDSHotspot.hotspotSigEncoded();
		String encKey = mOMDSHotspot.hotspotEncKeyStrEncoded();
		String key = mOMDSHotspot.hotspotKeyStrEncoded();
		String type = mOMDSHotspot.hotspotTypeStrEncoded();
		String model = mOMDSHotspot.hotspotModelEncoded();
		String countryCode = mOMDSHotspot.hotspotCountryCodeEncoded();
		String locale = mOMDSHotspot.hotspotLocaleEncoded();

		// Create a bundle to hold registration data
		Bundle regData = new Bundle();
		regData.putString("uuid", uuid);
		regData.putString("sig", sig);
		regData.putString("enckey", encKey);
		regData.putString("key", key);
		regData.putString("type", type);
		regData.putString("model", model);
		regData.putString("country", countryCode);
		regData.putString("locale", locale);

		sendDSRegDataResult(regData);
		com.sollevel.jsonlog.connection.Log.i(TAG, "retrieveRegData Done");
	}

	/**
	 * When the library is not initialised, this sends an ACTION_LOGIN_STATUS broadcast with 153
	 * rather than a registration-data broadcast.
	 */
	int asyncGetRegData() {
		// Check if _dsHotspot is initialized or not
		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "HotSpot is not initialized");
			sendResult(153, 0);
			return 153; // Not initialized
		}

		// run the RetrieveRegData routine in a separate thread
		iPassThread th = new iPassThread(new Runnable() {
			@Override
			public void run() {
				// Exceptions in the worker are discarded, so a failed lookup sends no broadcast at
				// all.
				try {
					retrieveRegData();
				} catch (Exception e) {
				}
			}
		});
		th.start();

		// DS_CONNECT_REG_PENDING here only means the lookup is running; the data arrives through
		// sendDSRegDataResult.
		return DSWrapper.DS_CONNECT_REG_PENDING; // the registration data is passed back through a broadcast intent
	}

	/**
	 * Every bundle entry is copied into the intent as an extra under the same key.
	 */
	private void sendDSRegDataResult(Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DSREGDATA_AVAILABLE);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	void hotspotUploadLogs() {
		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "HotSpot is not initialized");
			return;
		}

		// Runs on its own worker thread, separate from mThread, so an upload does not block login
		// or logout.
		iPassThread uploadThread = new iPassThread(new Runnable() {
			@Override
			public void run() {
				com.sollevel.jsonlog.connection.Log.i(TAG, "Calling hotspotUploadLogs");
				if (mOMDSHotspot != null) {
					mOMDSHotspot.hotspotUploadLogs();
				}
			}
		});
		uploadThread.start();
	}

 	/**
 	 * Performs no registration: the intent is ignored, an error is logged, and 0 is returned.
 	 */
 	int registerUsingDS(Intent intent) {
 		String s = "register using DS API not supported. Use Activation Server API instead.";
  		com.sollevel.jsonlog.connection.Log.e(TAG, s);
		return 0;  
	}

 	/**
 	 * Returns 1 after marking the library registered and storing its uuid in DsPref; returns -1 if
 	 * the library is not initialised, after broadcasting 153.
 	 */
 	int setDSRegistered() {
		// Check if _dsHotspot is initialized or not
		if (!isHotSpotInitialized()) {
			com.sollevel.jsonlog.connection.Log.e(TAG, "SetDSRegistered: _dsHotspot not initialized, set tc aborted");
			sendResult(153, 0);
			return -1;
		}
		
		mOMDSHotspot.hotspotSetDSRegistered();
		String uuid = mOMDSHotspot.hotspotUuid();
		
		DsPref.getInstance(mContext).setUUID(uuid);
		com.sollevel.jsonlog.connection.Log.i(TAG, "HotspotRegistration set to Registered, uuid:", uuid);
		
		return 1;
	}
	
	/**
	 * Accepts the terms for the current Wi-Fi SSID. On success it calls login() again, which
	 * starts a new attempt and its own timer; on refusal it broadcasts DS_CONNECT_LOGIN_FAILED.
	 */
	int setNetworkTCAccepted() {
		try {
			// Check if _dsHotspot is initialized or not
			if (!isHotSpotInitialized()) {
				com.sollevel.jsonlog.connection.Log.e(TAG, "_dsHotspot not initialized, set tc aborted");
				sendResult(153, 0);
				return 153;
			}
			
			if (!DsPref.getInstance(mContext).isDsRegistered() && !DsPref.getInstance(mContext).isDsFirstConnection()) {
				com.sollevel.jsonlog.connection.Log.e(TAG, "DSService registration pending, setNetworkTCAccepted aborted");
				sendResult(DSWrapper.DS_CONNECT_REG_PENDING, 0);
				return DSWrapper.DS_CONNECT_REG_PENDING;
			}
			
	        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo connectionInfo = wm.getConnectionInfo();
	        if (connectionInfo!=null) {
	        	SSID ssid = new SSID(connectionInfo);
	        	com.sollevel.jsonlog.connection.Log.i(TAG, "accepting TC for SSID=", connectionInfo.getSSID(), " and bssid=", connectionInfo.getBSSID());
	            boolean retval = mOMDSHotspot._acceptTC(ssid);
	            if (retval) {
	                com.sollevel.jsonlog.connection.Log.i(TAG, "accepting TC Succeeded, calling Login Again.");
	                login();
	            }
	            else {
	                com.sollevel.jsonlog.connection.Log.e(TAG, "accepting TC Failed!!");
	    			sendResult(DSWrapper.DS_CONNECT_LOGIN_FAILED, 0);
	            }            
	        }
		 }
		 catch (Exception ie) {
			 com.sollevel.jsonlog.connection.Log.e(TAG, ie.getMessage());
		 }

        // Reached after any path that does not return early, including a null connection info or a
        // caught exception.
        return DSWrapper.DS_CONNECT_OK;
	}

	/**
	 * Sends only the sequence; the handler is not involved, so the login attempt and its timer
	 * keep running.
	 */
	private void sendLoginStarted(long sequence) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOGIN_STARTED);
		intent.putExtra(EXTRA_HOTSPOTLOGIN_SEQUENCE, sequence);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Stops the timer directly, without the registration check that stopAuthenticationTimer
	 * applies.
	 */
	private void sendLogoutResult(int result) {
		if (mAuthTimeout != null) {
			mAuthTimeout.stop();
			mAuthTimeout = null;
		}

		Intent intent = new Intent();
		intent.setAction(ACTION_LOGOUT_STATUS);
		intent.putExtra(EXTRA_LOGOUT_RESULT, result);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * The terms text is fetched for the SSID Wi-Fi is connected to now, not the one in the login
	 * broadcast. If the text is null, nothing is broadcast and the timer keeps running, so a
	 * timeout can still report the attempt.
	 */
	private void sendTCAcceptRequest(int result) {
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo connectionInfo = wm.getConnectionInfo();
			if (connectionInfo!=null) {
				SSID dsSsid = new SSID(connectionInfo);
				com.sollevel.jsonlog.connection.Log.i(TAG, "Getting TC for SSID=", connectionInfo.getSSID(), " and bssid=", connectionInfo.getBSSID());
				String tcMessage = _getTC(dsSsid);
				if ( tcMessage != null ) {
					com.sollevel.jsonlog.connection.Log.i(TAG, "TC =", tcMessage);
					Intent intent = new Intent();
					intent.setAction(ACTION_LOGIN_STATUS);
					intent.putExtra(EXTRA_LOGIN_RESULT, result);
					intent.putExtra(EXTRA_TC_MESSAGE, tcMessage );
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					stopAuthenticationTimer();
				}
			}
		}
	}

	/**
	 * The library is queried with the SSID bytes and the BSSID taken from the SSID object.
	 */
	public String  _getTC(SSID dsSsid) {
		String tcMessage = mOMDSHotspot.hotspotGetTC(dsSsid.getBytes(), dsSsid.getBssid());
		com.sollevel.jsonlog.connection.Log.i(TAG, "TCMessage=", tcMessage);
		return tcMessage;
	}

	/**
	 * The location update is sent only when WifiUtil reports Wi-Fi as connected; otherwise nothing
	 * happens.
	 */
	void updateLocation() {
		if (WifiUtil.getsInstance(mContext).isConnected())
			mOMDSHotspot.hotspotLocationUpdate();
	}
 	
	protected void startAuthenticationTimer() {
		// When DS is not registered, no timer starts, so a first connection before registration
		// has no timeout.
		if (!DsPref.getInstance(mContext).isDsRegistered()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "not starting auth timeout as DS is not yet registered");
 			return;
		}

		if (mAuthTimeout != null) {
			mAuthTimeout.stop();
			mAuthTimeout = null;
		}

		mAuthTimeout = new AuthTimeout(this, MAX_AUTHENTICATION_TIMEOUT);
		mAuthTimeout.start();
	}

	/**
	 * Uses the same registration check as startAuthenticationTimer, so it only ever stops a timer
	 * that method could have created.
	 */
	protected void stopAuthenticationTimer() {
		if (!DsPref.getInstance(mContext).isDsRegistered()) {
			com.sollevel.jsonlog.connection.Log.i(TAG, "auth timeout timer stop not required as DS is not yet registered");
 			return;
		}

		if (mAuthTimeout == null) {
			return;
		}

		mAuthTimeout.stop();
		mAuthTimeout = null;

		com.sollevel.jsonlog.connection.Log.i(TAG, "stopped authetication timeout timer");
	}

	// implementation of the AuthTimeoutCallback
	@Override
	public void onAuthTimeout() {
		// The message goes through the main-looper handler, so a timeout is handled on the main
		// thread and is dropped if a response was already handled.
		com.sollevel.jsonlog.connection.Log.i(TAG, "DS AuthenticationTimeout triggered");
		Message msg = new Message(); 
		msg.what = HMSG_DS_AUTH_TIMED_OUT;
		msg.arg1 = 18101;
		mAuthResultHandler.sendMessage(msg); 
	}
}
