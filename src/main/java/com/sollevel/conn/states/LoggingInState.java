/*
 * Runs a Wi-Fi hotspot login as one state of the connection state machine. On entry it checks the
 * payload, broadcasts LOGGING_IN, records a diagnostics trace and picks the next enabled auth
 * record, asking for roaming consent first when needed. login then builds login data for that
 * record's auth method and hands it to an authenticator from AuthenticatorFactory. Results come
 * back through the on*AuthNotification callbacks, which map response codes either to a success
 * event or to handleLoginFailure. A failure may first run a connectivity (AmIOn) test that can
 * turn it into a success. Otherwise it tries failover to the next auth record, and it posts
 * LoginFailedEvent only when no further attempt starts.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.devicescape.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FhisLoginInfo;
import com.sollevel.auth.fhis.data.FHIS2DBHelper;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHIS2LoginData;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt1.FLT1LoginInfo;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.flt2.IFLT2Authenticator;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisLoginInfo;
import com.sollevel.auth.gis.IGisAuthenticator;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.auth.prp.PRPLoginData;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.LogoutStore;
import com.sollevel.data.UserPref;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Login state that keeps two pieces of state across asynchronous callbacks: mError holds the code
 * waiting on an AmIOn result, and mFailoverErrorList collects the codes of failed attempts so the
 * final success or failure event can report them.
 */
public class LoggingInState extends AuthenticationState
{
    public LoggingInState(ConnectionManagerSM sm)
    {
	    super("LoggingInState", sm);
	}

	/**
	 * Identifier passed to TestAmIOn.testConnection for the post-failure connectivity test started
	 * from this state.
	 */
	private final int REQUEST_ID = 11;

	/**
	 * Latest login failure code, set by handleLoginFailure before any AmIOn test starts, so that
	 * TestAmIOnCallback can turn it into a success code or pass it on to proceedLoginFailure.
	 */
	private int mError;

	// This list contains a list of all the errors that were encountered during the failover.
	private List<Integer> mFailoverErrorList;

	/**
	 * This helper method is used to determine if failover is allowed
	 *
	 * @param errorCode
	 * @return boolean
	 */
	private boolean canFailover(int errorCode)
	{
		boolean value = true;
		LoginPayload loginPayload = (LoginPayload)super.getPayload();
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();

		switch (network.getCurrentAuthRecord().getAuthMethod())
		{
		case GIS:
		case GC:
		case CG:
		case FLT2:
		case FLT1:
		case PRP1:
			if (canHandleGISError(errorCode))
			{
			    value = false;
			}
			break;

		case FHIS2:
		case FHIS:
		case DS:
		default:
			break;
		}

		return value;
	}

	/*
	If the network has no current auth record, this method sets the connection status to disconnected and
	posts a login failed event.
	*/
	private boolean canProceedForLogin(LoginPayload loginPayload)
	{
		Log.i(TAG, "canProceedForLogin enter");
		WiFiNetwork network = (WiFiNetwork) loginPayload.getNetwork();
		if (network.getCurrentAuthRecord() == null)
		{
			boolean isCredsFromApi = isCredsFromApi(loginPayload);
			setConnectionStatus(0, 23006);
			sendLoginFailedEvent(network, EnumAuthenticationMethod.Other, loginPayload.getConnectionMode(),
					             23006, 0, isCredsFromApi);
			return false;
		}

        return true;
	}

	/**
	 * This method checks if if AMION check is required.
	 * Then it will do the AMION check.
	 * Make sure not to do AMION check when the network type is not wifi.
	 *
	 * @param ssid
	 * @param errorCode
	 * @param performPostAuthAmIOn
	 * @return true if AMION is launched.
	 */
	private boolean checkAndPerformAmIon(String ssid, int errorCode, boolean performPostAuthAmIOn)
	{
		boolean testConnection;

		testConnection = performPostAuthAmIOn || CMPolicyManager.getInstance().isAmIonRequired(ssid, errorCode);

		Log.i(TAG, "AmIon required after Login failed = ", testConnection, ", ErrorCode = ", errorCode);

        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP && !hasWifiTransport())
        {
            Log.i("Network is not wifi. Not doing AmIOn test");
            return false;
        }

		if (testConnection)
		{
			performAmIonTest();
			return true;
		}

        return false;
	}

	/**
	 * Get the list of AMION entries from the login payload
	 *
	 * @return list of AMION entries
	 */
	private ArrayList<AmIOnEntry> getAmIOnList()
	{
		LoginPayload loginPayload = (LoginPayload)super.getPayload();

		return loginPayload.getAmIonList();
	}

	/**
	 * Takes auth error code. Converts to equivalent success code (9XXXX).
	 * @param errorCode
	 * @return successcode
	 */
	private int getSuccessErrorCode(int errorCode)
	{
		return Integer.parseInt("9" + String.valueOf(errorCode));
	}

	/**
	 * Subscribes a one-shot receiver for OMLoginEvent before broadcasting OMPreLoginEvent, so a
	 * reply to the broadcast is not missed. The receiver unsubscribes itself on first delivery. It
	 * then runs login on this state's executor, using the stored AmIOn result and the network's
	 * current auth record at that moment.
	 */
	private void getUserConsentForRoaming(final WiFiNetwork network)
	{
		EventCenter.getInstance().subscribe(OMLoginEvent.class, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				EventCenter.getInstance().unsubscribe(this);
				LoggingInState.this.execute(new Runnable()
				{
					@Override
					public void run()
					{
						LoginPayload loginPayload = (LoginPayload) getPayload();
						AmIOnResult amIOnResult = loginPayload.getAmIOnResult();
						login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(), loginPayload.getConnectionMode(), network.getCurrentAuthRecord());
					}
				});
			}
		});
		OMPreLoginEvent omPreLoginEvent = new OMPreLoginEvent(network, mConnectionManagerSM.getConnectMode());
		EventCenter.getInstance().broadcastOnMainThread(omPreLoginEvent);
	}

	/**
	 * Devicescape code 106 carries terms-and-conditions text; it is forwarded for user acceptance.
	 */
	private void HandleDSTCMsg(String tcMsg)
	{
		//handle TC Message for Devicescape network
		Log.i(TAG, "TC Message=", tcMsg);
		handleNetworkTCMessage(tcMsg);

	}

	/**
	 * Devicescape failures go through the normal failure path with no forced AmIOn check, so
	 * policy alone decides whether a connectivity test runs.
	 */
	private void handleDSConnectFailure(int error)
	{
		handleLoginFailure(error, false);
	}

	/**
	 * Every Devicescape connect-OK code (50 to 53) is reported under the single success code
	 * 18050.
	 */
	private void handleDSConnectOK()
	{
		sendLoginSuccessEvent(18050);
	}

	/**
	 * Stores the code, then either starts an AmIOn test, which settles the outcome later in
	 * TestAmIOnCallback, or continues straight into failover and failure reporting. checkAmIon
	 * forces the test even when policy does not require it.
	 */
	private void handleLoginFailure(int errorCode, boolean checkAmIon)
	{
		mError = errorCode;

		LoginPayload loginPayload = (LoginPayload)super.getPayload();
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
		String ssid = network.getSSID();
		boolean amIonLaunched = checkAndPerformAmIon(ssid, mError, checkAmIon);
		if (!amIonLaunched)
		{
			// Proceed with login failure
			proceedLoginFailure(mError);
		}

	}

	/**
	 * The T&C text is stored on the network before the broadcast, so receivers of
	 * NEED_NETWORK_TC_ACCEPT can read it from the network as well as from the event.
	 */
	private void handleNetworkTCMessage(String tcMsg)
	{
		//set the TC message in the WiFiNetwork
		LoginPayload loginPayload = (LoginPayload)super.getPayload();
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
		network.setTCMsg(tcMsg);

		//send connection state broadcast asking for the network TC to be accepted
		super.broadcastConnectionEvent(EnumConnectionStatus.NEED_NETWORK_TC_ACCEPT, network,
				106, tcMsg);
	}

    /**
     * Reads the capabilities of the current network through NetworkTransportHelper. When no
     * capabilities are available it returns false, so the AmIOn test is skipped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasWifiTransport()
    {
        NetworkCapabilities networkCapabilities = NetworkTransportHelper.getInstance(mAppContext).getNetworkCapabilities();
        if (networkCapabilities != null)
        {
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        return false;
    }

	/**
	 * Missing credentials count as not coming from the API.
	 */
	private boolean isCredsFromApi(LoginPayload loginPayload)
	{
		Credentials credentials = loginPayload.getCredentials();
		if (credentials != null)
		{
			return credentials.isCredentialsFromAPI();
		}

		return false;
	}

	/**
	 * Broadcasts an iSEEL auth event with the notification's NAI and password, but only when the
	 * current auth record allows iSEEL auth on this device. onGisAuthNotification calls this for
	 * code 17100.
	 */
	private void notifyISEELFailure(GisAuthNotification notification)
	{
		LoginPayload loginPayload = (LoginPayload) super.getPayload();
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
		if (network != null)
		{
			AuthNetworkRecord record = network.getCurrentAuthRecord();
			if (record != null && record.canDoISEELAuth(mAppContext))
			{
				broadcastISeelAuthEvent(notification.getNAIString(), notification.getPassword(), false);
			}
		}
	}

	/**
	 * Each test gets a new TestAmIOn and a new callback. The third argument to testConnection is
	 * passed as 10.
	 */
	private void performAmIonTest()
	{
		TestAmIOn testAmIOn = new TestAmIOn();
		TestAmIOnCallback testAmIonCallback = new TestAmIOnCallback();
		testAmIOn.registerCallback(testAmIonCallback);
		testAmIOn.testConnection(mAppContext, REQUEST_ID, 10);
	}

	/**
	 * This helper method is used to invoke a failover attempt with the next available authentication network.
	 *
	 * @param errorCode
	 * @return Return type will determine if login is initiated. Return false if login wasn't initiated.
	 */
	private boolean performFailover(int errorCode)
	{
		LoginPayload loginPayload = (LoginPayload) super.getPayload();
		WiFiNetwork network = (WiFiNetwork) loginPayload.getNetwork();

		if (canFailover(errorCode))
		{
            if (errorCode != 17100 &&
                errorCode != 17505)
			{
                // Skip the failed auth network record.
                network.skipCurrentNwRecord();
			}

			/*
			If Failover is possible, proceed with the next entry in the authentication list.
			*/
			if (network.hasNextEnabledAuthRecord())
			{
				AuthNetworkRecord nextAuthRecord = network.getNextEnabledAuthRecord();

				boolean proceedLogin = true;

				Credentials credentials = loginPayload.getCredentials();
				String password = credentials.getPassword();
				EnumAuthenticationMethod authMethod = nextAuthRecord.getAuthMethod();

				if (requiresPassword(authMethod))
				{
					if ((password.length() == 0) && (!UserPref.getInstance(mAppContext).canDoDynamicPasswordAuth()))
					{
						Log.i(TAG, "Cannot failover as password is not populated..., aborting...");
						proceedLogin = false;
					}
				}

				if (proceedLogin)
				{
					/*
					We need to start a new session ID for failover, as the original session would have originated
					with the previous auth network.
					*/

                    broadcastConnectionEvent(EnumConnectionStatus.LOGGING_IN, network);

                    mConnectionManagerSM.incrementSessionId(nextAuthRecord);
					if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network))
					{
						getUserConsentForRoaming(network);
					}
					else
					{
						AmIOnResult amIOnResult = loginPayload.getAmIOnResult();
						login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(), loginPayload.getConnectionMode(), nextAuthRecord);
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Session start and end are written as diagnostic log lines so that one login attempt can be
	 * bracketed in the logs.
	 */
	private void printLoginEnd(String sessionId)
	{
		Log.logDiagInfoEx(TAG, "login completed for session ID: ", sessionId);
	}

	private void printLoginStart(String sessionId)
	{
		Log.logDiagInfoEx(TAG, "login start with session ID: ", sessionId);
	}

	/**
	 * There are three outcomes. If failover starts an attempt, the code is only added to
	 * mFailoverErrorList. If failover cannot start, a LoginFailedEvent is posted with the current
	 * method and the list of earlier errors. If canProceedForLogin fails, that method has already
	 * posted a 23006 failure, and the code is only added to the list.
	 */
	private void proceedLoginFailure(int errorCode)
	{
		LoginPayload loginPayload = (LoginPayload) super.getPayload();
		WiFiNetwork network = (WiFiNetwork) loginPayload.getNetwork();

		boolean bSendStatusCode = false;

		if (canProceedForLogin(loginPayload))
		{
			// Check if failover needs to be performed and if yes, perform the failover.
			bSendStatusCode = !performFailover(errorCode);
		}

		if (bSendStatusCode)
		{
            boolean isCredsFromApi = isCredsFromApi(loginPayload);
			sendLoginFailedEvent(network, network.getCurrentAuthRecord().getAuthMethod(),
					loginPayload.getConnectionMode(), errorCode, mFailoverErrorList,
                    isCredsFromApi);
		}
		else
		{
			// Record the error of this attempt in the failover error list.
			mFailoverErrorList.add(errorCode);
		}
	}

	/**
	 * The user-probe flag on the network is set from each chosen record, so sendLoginSuccessEvent
	 * can report whether the successful record was a user probe. Roaming consent is asked only if
	 * the alert was not shown yet and policy says the network is roaming. With no enabled records,
	 * a 23006 failure is posted with no delay.
	 */
	private void processLogin(LoginPayload loginPayload)
	{
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();

		if (network.hasNextEnabledAuthRecord())
		{
			AuthNetworkRecord nextAuthRecord = network.getNextEnabledAuthRecord();
			if (nextAuthRecord.isThemisUserProbe())
			{
				network.setUserProbeEnabled(true);
			}
			else
			{
				network.setUserProbeEnabled(false);
			}

			if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network))
			{
				getUserConsentForRoaming(network);
			}
			else
			{
				AmIOnResult amIOnResult = loginPayload.getAmIOnResult();
				login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(), loginPayload.getConnectionMode(), nextAuthRecord);
			}
		}
		else
		{
	        Log.i(TAG, "Cannot login as there are no authentication records for authentication");
			boolean isCredsFromApi = isCredsFromApi(loginPayload);
			sendLoginFailedEvent(network, EnumAuthenticationMethod.Other, loginPayload.getConnectionMode(),
					23006, 0 , isCredsFromApi);
		}
	}

	/**
	 * These six methods need a password. canFailover checks the same six methods against
	 * canHandleGISError.
	 */
	private boolean requiresPassword(EnumAuthenticationMethod authMethod)
	{
		return (authMethod == EnumAuthenticationMethod.GIS ||
				authMethod == EnumAuthenticationMethod.GC ||
				authMethod == EnumAuthenticationMethod.CG ||
                authMethod == EnumAuthenticationMethod.PRP1 ||
                authMethod == EnumAuthenticationMethod.FLT2 ||
                authMethod == EnumAuthenticationMethod.FLT1);
	}

	/**
	 * The authenticator is fetched from the factory for the current auth method. Only a
	 * GISAuthenticator is asked for a logoff URL. The store is loaded before the SSID and URL are
	 * added to it, and an empty URL is only logged.
	 */
	private void storeLogOutUrl()
	{
		LoginPayload loginPayload = (LoginPayload) super.getPayload();
		WiFiNetwork wifiNw = (WiFiNetwork)loginPayload.getNetwork();

		IAuthenticator nwAuthenticator = AuthenticatorFactory.getAuthenticator(wifiNw.getCurrentAuthRecord().getAuthMethod(), mAppContext);

		if (nwAuthenticator instanceof GISAuthenticator)
		{
			String logoutUrl = ((IGisAuthenticator) nwAuthenticator).getLogOffURL();
			if (!StringUtil.isNullOrEmpty(logoutUrl))
			{
				LogoutStore logoutStore = new LogoutStore();
				logoutStore.load(mAppContext);
				logoutStore.add(wifiNw.mSsid, logoutUrl);
				Log.i(TAG, "stored logout url to the store successfully");
			}
			else
			{
				Log.e(TAG, "logout URL is null/empty");
			}
		}

	}

	/**
	 * This method is used to update the connection status code and connection
	 * status into the Authentication Accumulator.
	 *
	 * @param errorCode
	 * @param connectionStatus
	 */
	private void updateAuthAccumulator(int errorCode, String connectionStatus)
	{
		try
		{
			if (super.getAccumulator() != null)
			{
				OMAccumulator authAcc =
					super.getAccumulator().getAccumulator("Authentication");

				if (authAcc != null)
				{
					List<AbstractAccumulator> authList = authAcc.getList();
					OMAccumulator omAcc = null;

					if (authList != null && authList.size() > 0)
					{
						omAcc = (OMAccumulator)authList.get(authList.size() - 1);
					}
					if (omAcc != null)
					{
						omAcc.updateValue("connectionStatusCode", String.valueOf(errorCode));
						omAcc.updateValue("connectionStatus", String.valueOf(connectionStatus));
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Receives the AmIOn result for the failure code held in mError. The result is ignored once
	 * this state is no longer active. A CONNECTED result turns the failure into a success, using
	 * the 9-prefixed code, and records it in the auth accumulator with status "1". Any other
	 * result continues with failover and failure reporting.
	 */
	private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback
	{
		@Override
		public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS connStatus, int requestId)
		{
			if (LoggingInState.this.isActive())
			{
				if (connStatus == TestAmIOn.INTERNET_STATUS.CONNECTED)
				{
					Log.i(TAG, "Post login fail connectivity amIon result: CONNECTED");

					int successErrorCode = getSuccessErrorCode(mError);
					updateAuthAccumulator(successErrorCode, "1");

					sendLoginSuccessEvent(successErrorCode);
				}
				else
				{
					Log.i(TAG, "Post login fail connectivity amIon result: Not connected, proceeding with LoginFailure");
					proceedLoginFailure(mError);
				}
			}
		}
	}

	/**
	 * The user agent comes from the first AmIOn entry, or stays empty when the list is empty. The
	 * trace is added to this state's accumulator next to the auth method and directory ID.
	 */
	protected void addDiagnosticsAuthenticationTrace(WiFiNetwork network)
	{
		ArrayList<AmIOnEntry> amIonList = getAmIOnList();
		String userAgent = "";

		if (amIonList.size() > 0)
		{
			userAgent = amIonList.get(0).getUserAgent();
		}

		OMAccumulator authTrace = new OMAccumulator("AuthTrace");
		authTrace.addLeafAccumulator(new OMLeafAccumulator("AuthMethod", network.getAuthMethod()));
		authTrace.addLeafAccumulator(new OMLeafAccumulator("DirID", network.getDirID()));
		authTrace.addLeafAccumulator(new OMLeafAccumulator("UserAgent", userAgent));
		super.addAccumulator(authTrace);
	}

	/**
	 * This helper method is used to process GIS auth errors on the device.
	 * Error codes 17103 and 17105 mark the network as a false positive network.
	 *
	 * @param errorCode
	 * @return always false
	 */
	protected boolean canHandleGISError(int errorCode)
	{
		LoginPayload loginPayload = (LoginPayload) super.getPayload();
		WiFiNetwork network = (WiFiNetwork) loginPayload.getNetwork();

		switch (errorCode)
		{
			case 17100:
			case 17505:
			{
				Log.i(TAG, "auth failed due to invalid credentials");
				return false;
			}

			case 17103:
			case 17105:
			{
				Log.i(TAG, "False postive network detected");

				//broadcast a false positive event
				String bssid = network.mBssid;
				if (bssid != null)
					bssid = bssid.toLowerCase();
				EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.mSsid, bssid));
				setConnectionStatus(0, errorCode);

				// If false positive network is detected, mark this as a false positive network record.
				network.setFalsePostiveNetwork(true);

				network.setSendFalsePositiveRecord(true);
				setPossibleFalsePositiveCode(20100, 20101);

				return false;
			}

			default:
				break;
		}

		return false;
	}

	/**
	 * First the network record is switched to the chosen auth record. Credentials from the API
	 * keep an empty session ID and their own password. Other credentials get a session ID from
	 * updateSessionId and the password that getAuthCreds puts under "PASSWORD"; the user name
	 * always comes from "NAI". If the network requires a user name and password but getAuthCreds
	 * failed or either value is empty, a 23007 failure goes through handleLoginFailure, so
	 * failover can still run.
	 */
	protected void login(HttpResponse httpResponse, String configResponse, EnumConnectionMode connectionMode, AuthNetworkRecord authNetworkRecord)
	{
		LoginPayload loginPayload = (LoginPayload)super.getPayload();
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
		ArrayList<AmIOnEntry> amIonList = loginPayload.getAmIonList();

		network.setNetworkRecord(authNetworkRecord.getNwRecord());

		EnumAuthenticationMethod authMethod = authNetworkRecord.getAuthMethod();
		OMAccumulator authenticationAcc = null;
		OMAccumulator logininfoAccumulator = null;
		IAuthenticator authenticator;
		boolean isCredsFromApi;
		String sessionId;
		String username;
		String password;
		Credentials credentials = loginPayload.getCredentials();

		if (credentials != null)
		{
			isCredsFromApi = credentials.isCredentialsFromAPI();

			// The session is not updated for credentials passed in through the API.
			sessionId = isCredsFromApi ? "" : mConnectionManagerSM.updateSessionId(authNetworkRecord);

			HashMap<String, String> authCreds = new HashMap<String, String>();
			String publicKey = loginPayload.getISEELPublicKey();
			String keyVersion = loginPayload.getISEELKeyVersion();
			String algorithm = loginPayload.getISEELAlgorithm();
			boolean success = mConnectionManagerSM.getAuthCreds(authNetworkRecord, sessionId, credentials, authCreds, publicKey, keyVersion, algorithm);
			username = authCreds.get("NAI");

			// Credentials passed in through the API carry their own password.
			password = isCredsFromApi ? credentials.getPassword() : authCreds.get("PASSWORD");

			if (network.requiresUsernamePassword() && (!success || StringUtil.isNullOrEmpty(password) || StringUtil.isNullOrEmpty(username)))
			{
				Log.e(TAG, "UserName or Password is empty, cannot proceed with authentication");
				setConnectionStatus(0, 23007);
				handleLoginFailure(23007, false);
				return;
			}

			authenticator = AuthenticatorFactory.getAuthenticator(authMethod, mAppContext);

			// Accumulators are attached only when the authentication accumulator was created.
			// Otherwise the authenticator runs without them.
			if (authenticator != null)
			{
				authenticationAcc = super.setupAuthenticationAccumulator(authNetworkRecord, username, sessionId);
				logininfoAccumulator = super.setupLoginInfoAccumulator(authNetworkRecord, sessionId);

				if (authenticationAcc != null)
				{
					authenticator.setAccumulator(authenticationAcc);
					authenticator.setConnectionFlowAccumulator(logininfoAccumulator);
				}
			}
			else
			{
				Log.e(TAG, "Authenticator is null!! AuthMethod = ", authMethod);
				return;
			}
		}
		else
		{
			Log.e(TAG, "Creds are null!!");
			return;
		}

		printLoginStart(sessionId);

		switch (authMethod)
		{
			case DS:
			{
				// Auth retry is turned on only when the network has exactly one auth record, that
				// is, when no failover target exists.
				boolean isLastRecord = network.getAuthRecords().size() == 1;

				BaseLoginInfo baseLoginInfo = new BaseLoginInfo(httpResponse, amIonList);

				authenticator.setAuthRetryEnabled(isLastRecord);
				authenticator.login(baseLoginInfo);

				Log.i(TAG, String.format("initiated login for network=%s with method: %s", network.getSSID(), authMethod));
				break;
			}

			case GIS:
			case GC:
			case CG:
			case FLT2:
			{
				GisLoginInfo gisLoginInfo = new GisLoginInfo(network.getSSID(), httpResponse, configResponse, username, password, amIonList);
				gisLoginInfo.setCaptchaRequestApi(loginPayload.getCaptchaRequestApi());
				gisLoginInfo.setCaptchaValidateApi(loginPayload.getCaptchaValidateApi());

				// A password counts as dynamic only for non-API credentials whose record uses
				// DynPwd mode. FLT1 and PRP1 below do not check where the credentials came from.
				boolean isPasswordDynamic = !isCredsFromApi && authNetworkRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd;

				authenticator.setUserCreds(username, password, isPasswordDynamic);

				authenticator.setAuthRetryEnabled(false);
				authenticator.setSessionId(sessionId);

				// Get Timeout and TLSProtocols for this Auth Type and pass it on to authenticator
				TimeoutPolicy.Timeout cmTimeout = CMPolicyManager.getInstance().getTimeout(network.mSsid, TimeoutPolicy.Type.AUTH_POST_CRED);
				String[] TLSProtocols = CMPolicyManager.getInstance().getTLSProtocols(network.mSsid);

				boolean allowedInSecureLogin = Config.getInstance(mAppContext).allowedInSecureLogin(network.mSsid);

				if (cmTimeout != null)
				{
					authenticator.setAuthTimeout(cmTimeout.getDefaultTimeout());
				}

				authenticator.setTLSProtocols(TLSProtocols);
				Log.i(TAG, "allowedInSecureLogin: ", allowedInSecureLogin);
				authenticator.setAllowedInSecureLogin(allowedInSecureLogin);
				// Only FLT2 authenticators get foreground information: whether a caller is
				// present, whether the app is in the foreground, and whether this is a
				// user-started connection.
				if (authenticator instanceof IFLT2Authenticator)
				{
					boolean isUserConnection = loginPayload.getConnectionMode() == EnumConnectionMode.USER_CONN;
					boolean isAppVisible = AppVisibilityHelper.isCallerPresent();
					boolean isAppInForeground = AppVisibilityHelper.isAppInForeground();

					((IFLT2Authenticator)authenticator).setForegroundInfo(isAppVisible, isAppInForeground, isUserConnection);
				}

				authenticator.login(gisLoginInfo);

				Log.i(TAG, String.format("initiated login for network=%s with method: %s", network.getSSID(), authMethod));
				break;
			}

			case FHIS:
			{
				// Reuses FHIS data carried in the payload when there is any, and always stamps the
				// current SSID and BSSID onto it.
				FhisLoginData fhisLoginData = loginPayload.getFhisLoginData();
				if (fhisLoginData == null)
				{
					fhisLoginData = new FhisLoginData();
				}
				fhisLoginData.setSsid(network.getSSID());
				fhisLoginData.setBssid(network.getBSSID());
				FhisLoginInfo fhisLoginInfo = new FhisLoginInfo(fhisLoginData, amIonList);

				authenticator.login(fhisLoginInfo);

				Log.i(TAG, String.format("initiated login for network=%s with method: %s", network.getSSID(), authMethod));
				break;
			}
			case FHIS2:
			{
				FHIS2LoginData data = new FHIS2LoginData(network.getSSID());

				List<FHISConfig> fhisConfigs = new LinkedList<>();
				IpassNwRecord nwRec = network.mNwRec;
				// Configs are chosen in order: by blob ID when the record lists any, otherwise by
				// SSID when wildcard use is on, otherwise curation fallback. A record without
				// FHIS2 config also falls back to curation. With no network record, login proceeds
				// with an empty config list and no fallback flag.
				if (nwRec != null)
				{
					IpassNwRecord.FHIS2AuthConfig authConfig = nwRec.getFHIS2AuthConfig();
					if (authConfig != null)
					{
						if (authConfig.getBlobIds().size() > 0)
						{
							List<FHISConfig> configs = FHIS2DBHelper.getInstance(mAppContext).createConfigByID(authConfig.getBlobIds());
							fhisConfigs.addAll(configs);
						}
						else
						{
							if (authConfig.useWildcard())
							{
								List<FHISConfig> configs = FHIS2DBHelper.getInstance(mAppContext).createConfigBySSID(network.getSSID());
								fhisConfigs.addAll(configs);
							}
							else
							{
								Log.e(TAG, "Falling back to curation because of config error!!");
								data.curationFallback = true;
							}
						}
					}
					else
					{
						data.curationFallback = true;
					}
				}

				data.configs.addAll(fhisConfigs);
				authenticator.login(data);
				Log.i(TAG, String.format("Initiated login for network = %s with authMethod = %s", network.getSSID(), authMethod));
				break;
			}
			case FLT1:
			{
				// FLT1 cannot start without an activation URL, so code 26003 goes through the
				// normal failure path.
				AuthService.Api inflightAuthApi = loginPayload.getInflightAuthApi();
				if (inflightAuthApi == null || StringUtil.isNullOrEmpty(inflightAuthApi.url))
				{
					Log.e(TAG, "flt1 activate device url not found");
					handleLoginFailure(26003, false);
					return;
				}

				FLT1LoginInfo loginInfo = new FLT1LoginInfo(loginPayload.getInflightAuthApi(), loginPayload.getInflightAuthCheckApi());
				boolean isPasswordDynamic = authNetworkRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd;

				authenticator.setUserCreds(username, password, isPasswordDynamic);
				authenticator.login(loginInfo);
				break;
			}
			case PRP1:
			{
				boolean isPasswordDynamic = authNetworkRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd;
				authenticator.setUserCreds(username, password, isPasswordDynamic);
				// PRP configs are read from the current auth record's network record.
				PRPLoginData data = new PRPLoginData(network.getSSID(), network.getCurrentAuthRecord().getNwRecord().getPRPAuthConfigs());
				data.flightInfoApi = loginPayload.getFlightInfoApi();
				authenticator.login(data);
				break;
			}
			default:
			{
				Log.e(TAG, String.format("invalid login call for Network=%s with method: %s", network.getSSID(), authMethod));
			}
		}
	}
	/**
	 * Maps each captcha state to a connection status and broadcasts it. No success or failure
	 * event is posted here. DisplayCaptcha stores the captcha URL on the network when one is
	 * given, and any state not listed maps to CAPTCHA_FAILED.
	 */
	@Override
	protected void onCaptchaNotification(CaptchaNotification notification)
	{
		Log.i(TAG, "got CaptchaNotification, capthca state: " +  notification.getCaptchaState());
		LoginPayload loginPayload = (LoginPayload)super.getPayload();
		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
		EnumConnectionStatus connectionStatus;

		CaptchaNotification.CaptchaState captchaState = notification.getCaptchaState();
		switch (captchaState)
		{
			case CaptchaSuccess:
				 connectionStatus = EnumConnectionStatus.CAPTCHA_SUCCESS;
				 break;
			case DisplayCaptcha:
				EnumConnectionStatus status = EnumConnectionStatus.CAPTCHA_PENDING;
				String captchaUrl = notification.getCaptchaUrl();
				if (captchaUrl != null)
				{
					network.setCaptchaURL(captchaUrl);
				}
				connectionStatus = status;
				break;
			case GatewayReject:
				connectionStatus = EnumConnectionStatus.CAPTCHA_GATEWAY_REJECTED;
				break;
			case Timeout:
				connectionStatus = EnumConnectionStatus.CAPTCHA_TIMEOUT;
				break;
			case CloseCaptchaLoginFail:
				connectionStatus = EnumConnectionStatus.CAPTCHA_CLOSE_LOGIN_FAILED;
				break;

			default:
				connectionStatus = EnumConnectionStatus.CAPTCHA_FAILED;
				break;
		}
		broadcastConnectionEvent(connectionStatus, network);
	}
	@Override
	protected void onDSAuthNotification(DSAuthNotification notification)
	{
		if (notification == null)
		{
			Log.e(TAG, "received null Devicescape auth notification during login");
			return;
		}

		int dsResponseCode = notification.getResponseCode();

        Log.i(TAG, String.format("received Devicescape code=%d", dsResponseCode));

		if (dsResponseCode != 106)
		{
			// if this is a TC interrupt - will resume last connection request so don't mark the end
			printLoginEnd(mConnectionManagerSM.getCurrentSessionId());
		}

		int errorCode = 18001;

		switch (dsResponseCode)
		{
		    case 50:
		    case 51:
		    case 52:
		    case 53:
		    {
			    handleDSConnectOK();
	            return;
		    }

		    case 100:
		    {
		    	errorCode = 18100;
		        handleDSConnectFailure(errorCode);
		        return;
		    }

		    case 18101:
		    {
		    	errorCode = 18101;
				handleLoginFailure(errorCode, false);
		        return;
		    }

		    case 151:
		    {
		    	errorCode = 18254;
				handleLoginFailure(errorCode, false);
		        return;
		    }

		    case 106:
		    {
		    	// pass on the TC message carried by the notification
		    	HandleDSTCMsg(notification.getTCMsg());
		        return;
		    }
		}

		handleDSConnectFailure(errorCode);
	}
	@Override
	public void onEnter()
	{
	    super.onEnter();

		mFailoverErrorList = new ArrayList<Integer>();

		LoginPayload loginPayload = (LoginPayload)super.getPayload();
		if (loginPayload == null)
		{
			Log.e(TAG, "received null LoginPayload, will not initiate login");
			return;
		}

		if (!canProceedForLogin(loginPayload))
		{
			Log.e(TAG, "cannot proceed to login");
			return;
		}

		WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
		EnumConnectionStatus connectionStatus = EnumConnectionStatus.LOGGING_IN;

		broadcastConnectionEvent(connectionStatus, network);

		addDiagnosticsAuthenticationTrace(network);

		processLogin(loginPayload);
	}

	/**
	 * Adds nothing to the parent's exit handling. A pending AmIOn callback that arrives later is
	 * dropped by its isActive check.
	 */
	@Override
	public void onExit()
	{
		super.onExit();
	}

	@Override
	protected void onFHIS2AuthNotification(FHIS2AuthNotification notification)
	{
		if (notification == null)
		{
			Log.e(TAG, "Received null FHIS2AuthNotification");
			return;
		}

		int responseCode = notification.getResponseCode();
		boolean errorCodeReceivedAfterAmIon = notification.isAmIonSucceeded();

		Log.i(TAG, String.format("Received %d FHIS2 responseCode", responseCode));
		// For Success
		if (errorCodeReceivedAfterAmIon)
		{
			int successErrorCode = getSuccessErrorCode(responseCode);
			updateAuthAccumulator(successErrorCode, "1");
			sendLoginSuccessEvent(successErrorCode);
		}
		// For Failure
		else
		{
			switch (responseCode)
			{
				case 27050:
				case 27051:
				case 27052:
				case 27056:
				{
					sendLoginSuccessEvent(responseCode);
					break;
				}
				default:
				{
					handleLoginFailure(responseCode, true);
					break;
				}
			}
		}
	}

	@Override
	protected void onFHISAuthNotification(FHISAuthNotification notification)
	{
	    if (notification == null)
	    {
	        Log.e(TAG, "received null FHIS auth notification during login");
	        return;
	    }

	    int fhisResponseCode = notification.getResponseCode();

	    Log.i(TAG, String.format("received FHIS code=%d", fhisResponseCode));

	    switch (fhisResponseCode)
	    {
		case 22000:
		case 22100:
		case 22200:
		case 22300:
	        {
	            // treat these as success
	            sendLoginSuccessEvent(22000);
	            return;
	        }

	        default:
	        {
	            handleLoginFailure(fhisResponseCode, false);
	            return;
	        }
		}
	}

	@Override
	protected void onFLT1AuthNotification(FLT1AuthNotification notification)
	{
		if (notification == null)
		{
			Log.e(TAG, "received null FLT1 auth notification");
			return;
		}
		int responseCode = notification.getResponseCode();
		Log.i(TAG, "received FLT1 code:", responseCode);
		switch (responseCode)
		{
			case 26000:
			case 26050:
			{
				sendLoginSuccessEvent(responseCode);
				break;
			}
			default:
			{
				handleLoginFailure(responseCode, false);
			}
		}
	}

	@Override
	protected void onFLT2AuthNotification(FLT2AuthNotification notification)
	{
		if (notification == null)
		{
			Log.e(TAG, "Received null FLT2AuthNotification");
			return;
		}

		int responseCode = notification.getResponseCode();
		Log.i(TAG, String.format("Received %d FLT2 responseCode", responseCode));

		// For Failure
		if (responseCode != 17050)
		{
			handleLoginFailure(responseCode, notification.performPostAuthAmIOn());
		}
		// For Success
		else
		{
			Log.i(TAG, String.format("RedirectionUrl = %s", notification.getRedirectionUrl()));

			// store the got logout url information to store
			storeLogOutUrl();

			sendLoginSuccessEvent(17050);
		}
	}

	@Override
	protected void onGisAuthNotification(GisAuthNotification notification)
	{
		if (notification == null)
		{
			Log.e(TAG, "received null gis auth notification during login");
			return;
		}

		int responseCode = notification.getResponseCode();

		Log.i(TAG, String.format("received GIS response code=%d", responseCode));

		printLoginEnd(mConnectionManagerSM.getCurrentSessionId());

		if (responseCode > 900000 ||
				responseCode == 14407 ||
				responseCode == 17050)
		{
			// store the got logout url information to store
			storeLogOutUrl();

			// treat these as success
			sendLoginSuccessEvent(responseCode);
		}
		else
		{
			if (responseCode == 17100)
			{
				notifyISEELFailure(notification);
			}

			handleLoginFailure(responseCode, notification.isPerformPostAuthAmIOn());
		}
	}

	@Override
	protected void onPRP1AuthNotification(PRPAuthNotification notification)
	{
		if (notification == null)
		{
			Log.e(TAG, "Received null PRPAuthNotification");
			return;
		}

		int responseCode = notification.getResponseCode();
		Log.i(TAG, String.format("Received %d PRP1 responseCode", responseCode));

		switch (responseCode)
		{
			// On Success, send a LoginSuccess Broadcast
			case 28050:
			case 28051:
			case 28052:
				sendLoginSuccessEvent(responseCode);
				break;

			// On Failure, send a LoginFailure Broadcast
			default:
				handleLoginFailure(responseCode, true);
		}
	}

    /**
     * Variant with a delay, used for the 23006 failures. It always sends the state's own
     * mFailoverErrorList.
     */
    protected void sendLoginFailedEvent(WiFiNetwork wifiNetwork, EnumAuthenticationMethod authMethod,
                                      EnumConnectionMode connectionMode, int errorCode, int delay, boolean creds)
    {
        StateMachineEvent loginFailEvent = new LoginFailedEvent(errorCode, authMethod, connectionMode,
                wifiNetwork, mFailoverErrorList, creds);
        loginFailEvent.setAccumulator(mAccumulator);
        super.postEvent(loginFailEvent, delay);
    }

    /**
     * Variant with no delay, used after failover gives up. It takes the error list as an argument,
     * so the codes of earlier attempts go with the final failure.
     */
    protected void sendLoginFailedEvent(WiFiNetwork wifiNetwork, EnumAuthenticationMethod authMethod,
                                        EnumConnectionMode connectionMode, int errorCode, List<Integer> failoverErrorList, boolean creds)
    {
        StateMachineEvent loginFailEvent = new LoginFailedEvent(errorCode, authMethod, connectionMode,
                wifiNetwork, failoverErrorList, creds);

        loginFailEvent.setAccumulator(mAccumulator);
        super.postEvent(loginFailEvent);
    }

	/**
	 * Records whether the successful record was a user probe, then posts LoginSuccessEvent with
	 * the current method, the connection mode and the failover error list. A success reached after
	 * failover therefore still reports the codes of the records that failed before it.
	 */
	protected void sendLoginSuccessEvent(int errorCode)
	{
        LoginPayload loginPayload = (LoginPayload) super.getPayload();
        WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
        AuthNetworkRecord selectedAuthNwRecord = network.getCurrentAuthRecord();
        network.setUserProbSuccess((selectedAuthNwRecord != null) && selectedAuthNwRecord.isThemisUserProbe());
        final boolean isCredsFromApi = isCredsFromApi(loginPayload);
        EnumAuthenticationMethod authMethod = selectedAuthNwRecord.getAuthMethod();
        EnumConnectionMode connectionMode = loginPayload.getConnectionMode();
        StateMachineEvent ev = new LoginSuccessEvent(errorCode, authMethod,	connectionMode,
                network, mFailoverErrorList, isCredsFromApi);
        ev.setAccumulator(mAccumulator);
        super.postEvent(ev);
    }
}
