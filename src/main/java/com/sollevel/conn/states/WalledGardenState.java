/*
 * Holds the connection flow while the network is walled, entered either with a ServiceCheckPayload
 * or with a WalledGardenPayload. With a service check payload it waits for a Themis result and
 * moves on to a PreAmIon check once the network proves not to support authentication. With a
 * walled garden payload it records session and end-time accumulators and broadcasts a walled
 * connectivity status. For networks without authentication support it also tests internet access
 * every 30 seconds through a weakly held Handler, posting a connected event on success or a
 * suspended event while dozing. onExit drops the Themis subscription and any queued handler
 * messages.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class WalledGardenState extends ConnectionState {
	private static final String TAG = "WalledGardenState";
	/**
	 * Created only by startPeriodicAmIOn and cleared in onExit; the callback checks for null, so a
	 * test that finishes after exit queues nothing.
	 */
	private WalledGardenHandler mHandler;
	private static final int HMSG_TEST_INTERNET = 1;
	private static final int HMSG_INTERNET_SUCCESS = 2;
	private TestAmIOn mTestAmIOn;
	/**
	 * Test id passed to TestAmIOn for the periodic check.
	 */
	private static final int PERIODIC_AMION_ID = 109;
	private static final int PERIODIC_AMION_INTERVAL = 30000; // 30s
	private ThemisStatusResultReceiver mThemisStatusResultReceiver = null;

	public WalledGardenState(ConnectionManagerSM sm) {
		super(WalledGardenState.TAG, sm);
	}

	/**
	 * Static and holding the state weakly, so delayed messages in the queue do not keep the state
	 * object alive; messages that arrive after the state is collected are dropped.
	 */
	private static class WalledGardenHandler extends Handler {
		private final WeakReference<WalledGardenState> mStateWeakReference;

		private WalledGardenHandler(WalledGardenState state) {
			mStateWeakReference = new WeakReference<>(state);
		}

		@Override
		public void handleMessage(Message msg) {
			WalledGardenState state;
			state = mStateWeakReference.get();
			if (state != null) {
				if (msg == null) {
					Log.e(TAG, "Message is null!");
					return;
				}

				switch (msg.what) {
				case HMSG_TEST_INTERNET:
					if (state.mTestAmIOn == null) {
						Log.e(TAG, "mTestAmIOn is null!");
						return;
					}

					// While dozing the test is skipped and a NetworkAccessSuspendedEvent is posted
					// instead; this branch queues no retry.
					if (!state.isDozing()) {
						Log.i(TAG, "testing AmIOn start...");
						state.mTestAmIOn.testConnection(state.mAppContext,
								PERIODIC_AMION_ID);
					} else {
						state.postNetworkAccessSuspendedEvent();
					}

					break;

				case HMSG_INTERNET_SUCCESS:
					// Sent from the AmIOn callback, so the connected event is posted on the thread
					// whose looper the handler was created on.
					state.sendConnectedEvent();
					break;
				}
			}

		}
	}

	@Override
	public void onEnter() {
		super.onEnter();
		if (super.getPayload() instanceof ServiceCheckPayload) {
			WiFiNetwork network = (WiFiNetwork) ((ServiceCheckPayload) super
					.getPayload()).getNetwork();
			// Waits for a Themis result unless the status is known and authentication unsupported.
			// Example: known status without authentication support posts PreAmIonEvent at once; an
			// unknown status subscribes and waits.
			if (!network.isThemisStatusKnown()
					|| network.supportsAuthentication()) {
				mThemisStatusResultReceiver = new ThemisStatusResultReceiver();
				EventCenter.getInstance().subscribe(
						OMFindThemisStatusResultEvent.class,
						mThemisStatusResultReceiver);

				initializeAmIonCheck();
			} else {
				sendPreAmIOnEvent();
			}
		} else {
			WalledGardenPayload payload = (WalledGardenPayload) super
					.getPayload();
			WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
			boolean intConnLost = false;
			// Lost connectivity only stamps the disconnect end time; the session id, end times and
			// periodic checks are set up only on a fresh walled entry.
			if (payload.internetConnectivityLost()) {
				Log.i(TAG,
						"entering WalledGardenState because internet connectivity is lost");
				intConnLost = true;
				ConnectionAccumulatorHelper.getInstance(mAppContext)
						.setDisconnectEndTime();
			} else {
				// The baseSessionId leaf goes onto this state's accumulator and, when it exists,
				// onto the connectionFlow child as well.
				OMLeafAccumulator sessionAcc = new OMLeafAccumulator(
						"baseSessionId",
						mConnectionManagerSM.getCurrentSessionId());
				super.addLeafAccumulator(sessionAcc);

				// parent accumulator should be connection flow.
				OMAccumulator accumulator = super.getAccumulator()
						.getAccumulator("connectionFlow");
				if (accumulator != null) {
					accumulator.addLeafAccumulator(sessionAcc);
				}
				// if SSID is other than IPASS
				// set status code and connect error.
				if (!network.isIpassIdentifiedNetwork()) {
					// DO NOT report connected time accumulators for iPass
					// Identified Wi-Fi network.
					setConnectionStatus(0, 19113);
					// End time is recorded twice, as formatted current time and as epoch
					// milliseconds.
					super.addLeafAccumulator(new OMLeafAccumulator(
							"ConnectionEndTime", TimeUtil
									.getCurrentTime()));
					super.addLeafAccumulator(new OMLeafAccumulator(
							"ConnectionEndTimeMillis", Long
									.toString(System.currentTimeMillis())));
				}

				// Start periodic AmIOn only for networks that do not
				// support authentication.
				if (!network.supportsAuthentication()) {
					Log.i(TAG,
							"starting periodic AmIOn check for walled network: ",
							network.mSsid);
					startPeriodicAmIOn();
				}
			}
			// broadcast walled connection status.
			AssociationExtras extras = getAssociationExtras(payload
					.isBehindCaptivePortal());
			// Both branches reach this point, so the walled status always carries the
			// lost-connectivity flag and the captive portal flag, after a wifi DISCONNECTED
			// connectivity event.
			extras.setInternetConnectivityLost(intConnLost);
			EventCenter.getInstance().broadcast(
					new OMConnectivityEvent(EnumConnectionState.DISCONNECTED,
							"wifi"));
			broadcastConnectionEvent(EnumConnectionStatus.CONNECTED_WALLED,
					network, 0, extras);
		}
	}

	@Override
	public void onExit() {
		super.onExit();
		if (mThemisStatusResultReceiver != null) {
			EventCenter.getInstance().unsubscribe(mThemisStatusResultReceiver);
			mThemisStatusResultReceiver = null;
		}
		if (mHandler != null) {
			// Removing all callbacks and messages stops pending periodic tests, and nulling the
			// handler makes late AmIOn callbacks queue nothing.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void startPeriodicAmIOn() {
		initializeAmIonCheck();
		Log.i(TAG, "initiated periodic AmIOn check..");
		// The handler is created on each entry and released on exit; each call queues one delayed test.
		if (mHandler == null) {
			mHandler = new WalledGardenHandler(this);
		}
		// Only the first test is scheduled here; later ones are queued by TestAmIOnCallback after
		// each unsuccessful result.
		mHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET,
				PERIODIC_AMION_INTERVAL);
	}

	/**
	 * TestAmIOn and its callback are created once per state object and reused on later entries.
	 */
	private void initializeAmIonCheck() {
		if (mTestAmIOn == null) {
			mTestAmIOn = new TestAmIOn();
			mTestAmIOn.registerCallback(new TestAmIOnCallback());
		}
	}

	private void sendPreAmIOnEvent() {
		ConnectivityPayload payload;
		WiFiNetwork network;

		payload = (ServiceCheckPayload) super.getPayload();

		network = (WiFiNetwork) payload.getNetwork();
		StateMachineEvent event = new PreAmIonEvent(
				payload.getConnectionMode(), network);

		event.setAccumulator(super.getAccumulator());
		super.postEvent(event);
	}

	/**
	 * A CONNECTED result becomes HMSG_INTERNET_SUCCESS; any other result queues another test after
	 * 30 seconds, but only outside the service check path.
	 */
	private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback {

		@Override
		public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int testId) {
			if (status == TestAmIOn.INTERNET_STATUS.CONNECTED) {
				Log.i(TAG, "AmIOn is true, sending connected event");
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HMSG_INTERNET_SUCCESS);
				}
			} else {
				if (!(WalledGardenState.super.getPayload() instanceof ServiceCheckPayload)) {
					Log.i(TAG, "AmIOn is false, will check after 30 seconds");
					// Check again after 30 seconds
					if (mHandler != null) {
						mHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET,
								PERIODIC_AMION_INTERVAL);
					}
				}
			}

		}
	}

	private class ThemisStatusResultReceiver extends
			OMEventReceiver<OMFindThemisStatusResultEvent> {
		@Override
		public void onEvent(OMFindThemisStatusResultEvent event) {
			handleStatusFound(event.getNetwork(), event.isThemisStatusFound());
		}
	}

	/**
	 * A failed lookup is ignored, leaving the state waiting.
	 */
	private void handleStatusFound(WiFiNetwork network, boolean result) {
		if (result) {
			handleThemisStatusFound(network);
		}
	}

	private void handleThemisStatusFound(WiFiNetwork network) {
		if (!network.supportsAuthentication()) {
			Log.i(TAG,
					"Moving to AmIon state as Themis says network non ipass");

			// Only the service check path moves on; with a walled garden payload the state stays
			// put.
			if (super.getPayload() instanceof ServiceCheckPayload) {
				sendPreAmIOnEvent();
			}
		}
	}

	/**
	 * Called from the handler while dozing; it reads entries, mode and network from either payload
	 * type, and any other payload posts nothing.
	 */
	void postNetworkAccessSuspendedEvent() {
		Log.i(TAG, "posting network suspended event");
		boolean doPost = false;
		List<AmIOnEntry> amIOnEntries = null;
		EnumConnectionMode connectionMode = null;
		WiFiNetwork network = null;

		if (getPayload() instanceof ServiceCheckPayload) {

			ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
			amIOnEntries = payload.getAmIOnEntries();
			connectionMode = payload.getConnectionMode();
			network = (WiFiNetwork) payload.getNetwork();
			doPost = true;
		} else if (getPayload() instanceof WalledGardenPayload) {

			WalledGardenPayload payload = (WalledGardenPayload) super.getPayload();
			amIOnEntries = payload.getAmIOnEntries();
			connectionMode = payload.getConnectionMode();
			network = (WiFiNetwork) payload.getNetwork();
			doPost = true;
		}

		if (doPost) {
			StateMachineEvent event = new NetworkAccessSuspendedEvent(
					amIOnEntries, connectionMode, network);
			event.setAccumulator(mAccumulator);
			super.postEvent(event);
		}
	}

	/*
	 * Based on Themis response send connected event as iPass or non-iPass
	 */
	private void sendConnectedEvent() {
		WiFiNetwork network;
		EnumConnectionMode conMode = null;
		ConnectivityPayload payload;
		EnumConnectSuccessReason connSR = null;
		EnumAuthenticationMethod accessType = null;

		// Cast to the shared ConnectivityPayload type so both payload kinds work here.
		payload = (ConnectivityPayload) super.getPayload();
		conMode = payload.getConnectionMode();
		connSR = EnumConnectSuccessReason.WALLED_GARDEN;
		network = (WiFiNetwork) payload.getNetwork();

		accessType = network.getAccessType();
		int eventCode;
		// Code is chosen in order: an EAP network that is iPass identified gives 21050; otherwise
		// a network without authentication support in a mode other than OS_CONN or UNINITIALIZED
		// gives 23000; anything else gives 14407. Example: a non-authenticating network in OS_CONN
		// mode gets 14407.
		if (network.supportsEap() && network.isIpassIdentifiedNetwork()) {
			eventCode = 21050;
		} else if (!network.supportsAuthentication() && payload.getConnectionMode() != EnumConnectionMode.OS_CONN
				&& payload.getConnectionMode() != EnumConnectionMode.UNINITIALIZED) {
			eventCode = 23000;
		} else {
			eventCode = 14407;
		}
		StateMachineEvent event = new WifiConnectedEvent(eventCode, conMode,
				accessType, network,
				connSR, null);
		event.setAccumulator(mAccumulator);
		super.postEvent(event);
	}

}
