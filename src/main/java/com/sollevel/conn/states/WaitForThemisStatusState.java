/*
 * Waits for the Themis status of the connected network, then routes the flow onward. On entry it
 * clones the payload network, then either acts at once when the status is known or subscribes for
 * OMFindThemisStatusResultEvent. A timeout is treated as a failed lookup and uses the clone. A
 * network that does not support authentication is reported as a false positive and sent to the
 * walled garden. Otherwise, and whenever the status could not be found, it posts a captcha launch
 * event for FLT1 networks or a login event.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;

public class WaitForThemisStatusState extends ConnectionState {
	/**
	 * Copy of the payload network taken on entry, used by onTimeout because no result event
	 * supplied a network.
	 */
	private WiFiNetwork mClonedNetwork;

	public WaitForThemisStatusState(ConnectionManagerSM connectionManagerSM) {
		super("WaitForThemisStatusState", connectionManagerSM);
	}

	/**
	 * Created once with the state object and reused across entries; onExit unsubscribes it even on
	 * entries that acted at once without subscribing.
	 */
	private FindThemisStatusResultEventHandler mThemisStatusResultEventHandler = new FindThemisStatusResultEventHandler();

	@Override
	public void onEnter() {
		super.onEnter();
		ConnectivityPayload payload = (LoginPayload) super.getPayload();
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		mClonedNetwork = network.clone();
		// If Themis status is already known, then check if connection requires
		// login.
		if (network.isThemisStatusKnown()) {
			handleThemisStatusFound(network);
		} else {
			// subscribe to event to get notification when ThemisStatus of the
			// connected network is known.
			EventCenter.getInstance().subscribe(
					OMFindThemisStatusResultEvent.class,
					mThemisStatusResultEventHandler);
		}
	}

	@Override
	public void onExit() {
		super.onExit();
		EventCenter.getInstance().unsubscribe(mThemisStatusResultEventHandler);
	}

	private class FindThemisStatusResultEventHandler extends
			OMEventReceiver<OMFindThemisStatusResultEvent> {
		@Override
		public void onEvent(OMFindThemisStatusResultEvent event) {
			handleStatusFound(event.getNetwork(), event.isThemisStatusFound());
		}
	}

	/**
	 * A failed lookup skips the false positive check and goes straight to login, so an unknown
	 * status is handled like a network that supports authentication.
	 */
	private void handleStatusFound(WiFiNetwork network, boolean result) {
		if (result) {
			Log.i(TAG, "Successfully determined Themis status... ");
			handleThemisStatusFound(network);
		} else {
			Log.i(TAG,
					"Failed to determine Themis status... continuing, logging in...");
			proceedToLogin(network);
		}
	}

	private void handleThemisStatusFound(WiFiNetwork network) {
		LoginPayload payload = (LoginPayload) super.getPayload();
		StateMachineEvent event = null;

		// Other listeners get the SSID and BSSID through OMFalsePositiveEvent, while the state
		// machine gets a WalledGardenEvent marked as behind a captive portal.
		if (!network.supportsAuthentication()) {
			Log.i(TAG,
					"Moving to walled garden state as Themis says network is false positive.");
			// now post false positive event
			EventCenter.getInstance().broadcast(
					new OMFalsePositiveEvent(network.mSsid, network.mBssid));
			event = new WalledGardenEvent(payload.getConnectionMode(), network);

			((WalledGardenEvent) event).setBehindCaptivePortal(true);
			event.setAccumulator(mAccumulator);
			super.postEvent(event);
		} else {
			proceedToLogin(network);
		}
	}

	private void proceedToLogin(WiFiNetwork network) {
		StateMachineEvent event;
		LoginPayload payload = (LoginPayload) super.getPayload();

		// FLT1 selects the captcha path; both events carry the payload's connection mode and AmIOn
		// result.
		if (hasAuthMethod(network, EnumAuthenticationMethod.FLT1)) {
			Log.i(TAG, "Launching captcha..");
			event = new CaptchaLaunchEvent(network,
					payload.getConnectionMode(), payload.getAmIOnResult());
		} else {
			event = new LoginEvent(payload.getConnectionMode(), network,
					payload.getAmIOnResult());
		}
		event.setAccumulator(mAccumulator);
		super.postEvent(event);
	}

	@Override
	public void onTimeout() {
		super.onTimeout();
		Log.i(TAG,
				"Timeout occurred while waiting for Themis status... Checking status with NetworkService");
		// The network cloned on entry is used because no result event arrived to provide one.
		handleStatusFound(mClonedNetwork, false);
	}

}
