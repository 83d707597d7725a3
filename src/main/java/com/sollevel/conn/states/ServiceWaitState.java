/*
 * Waits on a network during a periodic service check and leaves through a PreAmIonEvent. That
 * happens either when a status lookup reports that the network does not support authentication or
 * when the state times out. onEnter may replace the network's redirection URL with the airline
 * portal URL of the last used auth service. It then broadcasts PERIODIC_SERVICE_CHECK and
 * subscribes a receiver for status results. onExit unsubscribes that receiver, so results are
 * handled only while the state is active.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;

import okhttp3.HttpUrl;

public class ServiceWaitState extends ConnectionState {

	private static final String TAG = "ServiceWaitState";
	private ThemisStatusResultReceiver mThemisStatusResultReceiver = null;

	public ServiceWaitState(ConnectionManagerSM aCsm) {
		super("ServiceWaitState", aCsm);
	}

	@Override
	public void onEnter() {
		ServiceCheckPayload currentPayload = (ServiceCheckPayload) super.getPayload();
        	AuthService lastUsedAuthService = currentPayload.getLastUsedAuthService();

		WiFiNetwork network = (WiFiNetwork) currentPayload.getNetwork();

		// Use the airline portal URL of the last used auth service as redirection URL
        	if (lastUsedAuthService != null) {
            		AuthService.Api api = lastUsedAuthService.getApi(EnumServiceCategory.AirlinePortal);
            		// HttpUrl.parse returns null for a string that is not a well-formed http or
            		// https URL, so a malformed portal URL leaves the network's redirection URL
            		// unchanged.
            		if (api != null && HttpUrl.parse(api.url) != null) {
                		network.setRedirectionUrl(api.url);
            		}
        	}

		broadcastConnectionEvent(EnumConnectionStatus.PERIODIC_SERVICE_CHECK, network, 0, currentPayload.getExtras());

		// Subscribe to ThemisStatusEvent
		mThemisStatusResultReceiver = new ThemisStatusResultReceiver();
		EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, mThemisStatusResultReceiver);
	}

	@Override
	public void onExit() {
		super.onExit();
		if(mThemisStatusResultReceiver != null) {
			EventCenter.getInstance().unsubscribe(mThemisStatusResultReceiver);
			mThemisStatusResultReceiver = null;
		}
	}

	@Override
	public void onTimeout() {
		// The timeout path builds the PreAmIonEvent with a third argument of true, which the
		// status-result path does not pass.
		ConnectivityPayload currentPayload = (ServiceCheckPayload) super.getPayload();
		StateMachineEvent aEvent = new PreAmIonEvent(currentPayload.getConnectionMode(),
                                                (WiFiNetwork) currentPayload.getNetwork(), true);
    		aEvent.setAccumulator(super.getAccumulator());
	    	super.postEvent(aEvent);
	}

	private class ThemisStatusResultReceiver extends OMEventReceiver<OMFindThemisStatusResultEvent> {

		@Override
		public void onEvent(OMFindThemisStatusResultEvent aEvent) {
			// Results with no status found are ignored, and the state keeps waiting for another
			// result or the timeout.
			if (aEvent.isThemisStatusFound()) {
				handleThemisStatusFound(aEvent.getNetwork());
			}
		}
	}

	private void handleThemisStatusFound(WiFiNetwork network) {

		// Checks the network carried by the event. A network that supports authentication keeps
		// the state waiting.
		if(!network.supportsAuthentication()) {
			Log.i(TAG, "Moving to AmIon state as Themis says network non ipass");

			// The payload type is checked before the cast in sendPreAmIOnEvent, so any other
			// payload type skips the transition instead of throwing ClassCastException.
			if(super.getPayload() instanceof ServiceCheckPayload) {
				sendPreAmIOnEvent();
			}
		}
	}

	private void sendPreAmIOnEvent() {

		ServiceCheckPayload currentPayload = (ServiceCheckPayload) super.getPayload();

		StateMachineEvent aEvent = new PreAmIonEvent(currentPayload.getConnectionMode(),
                                                               (WiFiNetwork) currentPayload.getNetwork());
		aEvent.setAccumulator(super.getAccumulator());
		super.postEvent(aEvent);
	}
}
