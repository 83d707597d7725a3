/*
 * Starts or adopts a Wi-Fi connection when the state is entered, choosing the path from the type
 * of the entry payload. A connect request first sets up accumulator info and broadcasts
 * LINK_CONNECTING. It then checks for a CA certificate on 802.1X networks and derives 802.1X
 * credentials when needed, before handing the network and credentials to the Wi-Fi state machine.
 * An inherited link only gets the connecting broadcast in OS_CONN mode. A missing certificate
 * posts a ConnectionFailedEvent instead of connecting.
 */
package com.sollevel.conn.states;

import android.content.Context;

import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;

import java.util.HashMap;

/** State used to initiate a connection. Either the payload will be a ConnectRequestPayload
 * (if this is a client initiated connection) or the payload will be a WifiLinkPayload
 * (if inheriting an already established connection).
 */
public class ConnectingState extends ConnectionState {

	public ConnectingState(ConnectionManagerSM connectionManagerSM) {
		super("ConnectingState", connectionManagerSM);
	}
	
	/**
	 * Sets the network's own status to LINK_CONNECTING before building the event, so anything
	 * reading the network sees the same status as the broadcast.
	 */
	private void broadcastConnectingStatus(EnumConnectionMode mode, WiFiNetwork network) {
		EnumConnectionStatus status = EnumConnectionStatus.LINK_CONNECTING;
		network.setConnectionStatus(status);
		OMConnectionEvent connectionEvent = new OMConnectionEvent(status,
					network, mode, 0, getAccumulator(), mConnectionManagerSM.getCurrentSessionId(),
					mConnectionManagerSM.getBaseSessionId(), null);
		EventCenter.getInstance().broadcastOnMainThread(connectionEvent);
	}
	
	/**
	 * Makes sure a valid CA certificate is installed on the device before a 1X connection
	 * is attempted.
	 */
	protected static boolean isCertificateError(WiFiNetwork wiFiNetwork, Context context) {
		// Only 802.1X records are checked; a missing record, a missing EAP config or an empty CA
		// file name all count as no error, so the connection goes ahead.
		if (wiFiNetwork.mNwRec != null && wiFiNetwork.mNwRec.is8021X()) {
			IpassNwRecord.EapConfig eapConfig = wiFiNetwork.mNwRec.getEapConfig();
			String caFileName = eapConfig != null ? eapConfig.getCaFileName() : null;

			if (StringUtil.isNullOrEmpty(caFileName)) {
				return false;
			}

			CertKey certKey = new CertKey(caFileName);
			CertificateManager certificateManager = new CertificateManager(context);
			// A null user name means no valid certificate is installed for this key, so the
			// network is marked CERTIFICATE_EXPIRED and disabled through recordConnectionEvent;
			// the caller then posts the failure event.
			if (certificateManager.getValidCertUname(certKey) == null) {
				// fail the connection.
				wiFiNetwork.setConnectionStatus(EnumConnectionStatus.CERTIFICATE_EXPIRED);
				recordConnectionEvent(wiFiNetwork, ConnectionManagerSM.Action.DISABLE);
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds 802.1X credentials by passing the session id and ISEEL parameters to getAuthCreds,
	 * which fills the map read below through the keys NAI, PASSWORD and OUTER_NAI.
	 */
	private Credentials set8021xAuthCreds(WiFiNetwork network, ConnectRequestPayload crpayload) {
		AuthNetworkRecord anr = network.getCurrentAuthRecord();
		String sessionId = mConnectionManagerSM.getCurrentSessionId();

		// ISEEL parameters passed in for credential generation.
		String encryptionAlgorithm = mConnectionManagerSM.getISEELAlgorithm();
		String keyVersion = mConnectionManagerSM.getISEELKeyVersion();
		String lb64PublicKey = mConnectionManagerSM.getISEELPublicKey();

		Credentials autoCreds = crpayload.getCredentials();
		HashMap<String, String> creds = new HashMap<String, String>();

		mConnectionManagerSM.getAuthCreds(anr, sessionId, autoCreds, creds, lb64PublicKey, keyVersion, encryptionAlgorithm);
		String innerIdentity = creds.get("NAI");
		String password = creds.get("PASSWORD");
		String outerIdentity = creds.get("OUTER_NAI");

		Credentials newCreds = null;
		// Credentials from the API are returned unchanged; otherwise the prefix, username and
		// domain come from the payload and only the password is replaced by the derived one.
		if (autoCreds.isCredentialsFromAPI()) {
			newCreds = autoCreds;
		} else {
			newCreds = new Credentials(autoCreds.getCustomerPrefix(),
					autoCreds.getUsername(), password,
					autoCreds.getDomain(), /* isCredFromAPI= */false);
		}

		// The derived identities are stored on the network in both cases, even when the API
		// credentials are returned.
		network.setEapInnerIdenity(innerIdentity);
		network.setEapOuterIdenity(outerIdentity);

		setupAuthenticationAccumulator(anr, innerIdentity, sessionId);
		return newCreds;
	}

	private void setConnectionInfo(OMPayload payload) {
		// Only connect requests set up accumulator info; the user-probe flag is copied from the
		// current auth record when one exists.
		if (payload instanceof ConnectRequestPayload) {
			ConnectivityPayload connPayload = (ConnectRequestPayload)payload;
			WiFiNetwork network = (WiFiNetwork) connPayload.getNetwork();
			ConnectionAccumulatorHelper.getInstance(mAppContext).onConnectingState(getAccumulator());
			ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo(network,
					connPayload.getConnectionMode(), mAppContext, getAccumulator(), null);
			if (network.getCurrentAuthRecord() != null) {
				network.setUserProbeEnabled(network.getCurrentAuthRecord().isThemisUserProbe());
			}
		}
	}
	
	protected void inheritConnection(WifiLinkPayload linkPayload) {
		WiFiNetwork network = linkPayload.getWifiNetwork();
		// An inherited link is only announced; no connect call is made.
		broadcastConnectingStatus(EnumConnectionMode. OS_CONN, network);
	}
	
	/**
	 * This is called to initiate a newly started connection attempt. 
	 */
	protected void initiateConnection(ConnectRequestPayload payload) {

		WifiStateMachine wifiSM = super.getWifiSM();
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		// Accumulator setup and the LINK_CONNECTING broadcast come before the certificate check,
		// so a connection that fails for a certificate is still announced as connecting first.
		setConnectionInfo(payload);
		broadcastConnectingStatus(payload.getConnectionMode(), network);

        if (isCertificateError(network, mAppContext)){
        	// Failing the connection here for lack of a valid certificate.
            StateMachineEvent connectionFailedEvent = new ConnectionFailedEvent(EnumAssociationFailReason.EAP_CERTIFICATE_FAILURE, payload.getConnectionMode(), network);
            // The failure event carries this state's accumulator, and the return means
            // wifiSM.connect is never called.
            connectionFailedEvent.setAccumulator(getAccumulator());
            super.postEvent(connectionFailedEvent);
        	return;
		}
		Credentials creds = payload.getCredentials();
		// For 802.1X the base session id is advanced first, so set8021xAuthCreds reads the current
		// session id after the increment.
		if (network.getAccessType().equals(EnumAuthenticationMethod.X8021)) {
			mConnectionManagerSM.incrementBaseSessionId(network.getCurrentAuthRecord());
			creds = set8021xAuthCreds(network, payload);
		}

		// Access types other than 802.1X connect with the payload's credentials as given.
		wifiSM.connect(network, creds);
	}
	
	/** Called when a new state is entered. Demultiplex the current payload and either inherit
	 * the connection OR initiate a new connection attempt.
	 */	
	@Override
	public void onEnter() {
		super.onEnter();
		
		OMPayload payload = super.getPayload();
		// A null payload is only logged; no event is posted and no connection starts.
		if (payload == null) {
			Log.e(TAG, "received null payload during connection initiation");
			return;
		}
		if (payload instanceof ConnectRequestPayload) {
			initiateConnection((ConnectRequestPayload) payload);
		}
		else if (payload instanceof WifiLinkPayload) {
			inheritConnection((WifiLinkPayload) payload);
		}
		else {
			// An unknown payload type is only logged, naming its class, and nothing else happens.
			Log.e(TAG, String.format("received unknown payload %s during connection initiation"
					, payload.getClass().getSimpleName()));
		}
	}
}
