/*
 * Builds Wi-Fi authentication and session-stop JSON records for a network and posts them to a
 * configured auth URL. An HTTP helper calls back into onResponse, which keeps or drops pending
 * auth records in preferences. performAuthRequest sends a live request; on accept, timeout or
 * unknown the callback stores a session start time. collectSessionStopRecord later turns that
 * start time into a duration and hands the serialized stop record to OAASessionStopRecorder.
 * uploadFailedSessionRecords replays stored records on a background thread, rebuilding each
 * password, and sends a stop record when the replayed auth status is accept or when the session
 * has no auth record.
 */
package com.sollevel.oaa;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.demeter.ISessionUsage;
import com.sollevel.demeter.SessionUsageHelper;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.OAAResponse;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.oaa.http.IpassHttpClientHelper;
import com.sollevel.oaa.util.OAAJsonParser;
import com.sollevel.oaa.util.OAAPref;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * OpenAccess Authenticator
 * APIs for requesting new auth record and for collecting stop records
 */
public class OpenAccessAuthenticator
		implements IHttpCallback
{
	private static final String TAG = "SMC.OAA.OpenAccessAuthenticator";
	// This value is sent as the authkey http header for auth requests.
	static final String OAA_KEY_VAL = "OAA_AUTH_KEY_PLACEHOLDER";

	/**
	 * Passed to the HTTP helper with every auth post and echoed back as requestId, so onResponse
	 * handles only responses carrying this value.
	 */
	private static final int AUTH_REQUEST_ID = 100;
	private static final String SESSION_ID_PREFIX_DTAG = "1M";
	/**
	 * Used as both position and list size for records replayed from preferences; onResponse
	 * compares against it to tell replays from live requests.
	 */
	private int FAILED_ENTRY = -1;
	/**
	 * Held for the whole body of each upload thread, so at most one replay pass runs at a time.
	 */
	private final Object mUploadLock = new Object();

	private IpassHttpClientHelper mHttpClientHelper;
	private Context mContext;
	private static OpenAccessAuthenticator mInstance;

	private final ISessionUsage mSessionUsage;
	private final OAASessionStopRecorder mOaaSessionStopRecord;

	/**
	 * Leaves every field null, so on such an instance only methods that touch no field, such as
	 * getAuthJsonString and getSessionStopRequestParams, can run.
	 */
	OpenAccessAuthenticator()
	{
		mSessionUsage = null;
		mOaaSessionStopRecord = null;
	}

	// This is a private constructor.
	private OpenAccessAuthenticator(Context context)
	{
		mContext = context;
		HttpHeaders httpHeaders = new HttpHeaders();
		// Every request sent through this helper carries the authkey header.
		httpHeaders.addHeader("authkey", OAA_KEY_VAL);
		// Passing this registers onResponse as the callback for all requests made through the
		// helper.
		mHttpClientHelper = new IpassHttpClientHelper(Constants.USER_AGENT, httpHeaders, this);

		mSessionUsage = new SessionUsageHelper(mContext);
		mOaaSessionStopRecord = OAASessionStopRecorder.getInstance(mContext);
	}

	/**
	 * Lazy singleton: the context from the first call is kept, and contexts passed on later calls
	 * are ignored.
	 */
	public static synchronized OpenAccessAuthenticator getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new OpenAccessAuthenticator(context);
		return mInstance;
	}

	// Collect stop record with JSON format, only if a session start time was recorded.
	public void collectSessionStopRecord(final WiFiNetwork wifiNetwork, final String sessionId, final boolean immediate)
	{
		SessionStopRequestParams stopRequestParams;
		// -1 means no start time is stored for this session, which happens until
		// startSessionTracking runs for it, or after an earlier stop record already consumed it.
		if (OAAJsonParser.getInstance().getStartTime(OAAPref.getSessionStartData(mContext), sessionId) != -1L)
		{
			stopRequestParams = generateSessionStopParams(wifiNetwork, sessionId);
			performSessionStopRequest(sessionId, stopRequestParams, immediate);
		}
	}

	/**
	 * Sends with position 0 and list size 1, never FAILED_ENTRY, so onResponse treats it as a live
	 * request. The returned response is discarded; the outcome is handled only through onResponse.
	 */
	public void performAuthRequest(WiFiNetwork network, String sessionId)
	{
		String authPostParam = generateAuthRequestPostParams(network, sessionId);
		if (!StringUtil.isNullOrEmpty(authPostParam))
		{
			String reqUrl = Config.getInstance(mContext).getOaaAuthRequestURL();
			mHttpClientHelper.sendHttpRequestSync(sessionId,
					reqUrl,
					authPostParam,
					AUTH_REQUEST_ID,
					0,
					1,
					20);
		} else
			Log.e(TAG, "params cannot be empty");
	}
	/**
	 * Returns null when either username or password ends up empty, and performAuthRequest then
	 * sends nothing. The BSSID loses its colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff",
	 * and the SSID is sent as UTF-8 hex.
	 */
	private String generateAuthRequestPostParams(WiFiNetwork network, String requestId)
	{
		String postParams = null;
		String ssidHexStr = StringUtil.stringToUTF8Hex(network.getSSID());
		String bssidStr = network.getBSSID().replace(":", "");
		String authMethod = network.getCurrentAuthRecord().getAuthMethod().toString();
		long time = System.currentTimeMillis();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Timestamps are formatted in UTC regardless of the device time zone.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeCurrentStr = simpleDateFormat.format(time);

		ConnectionManagerSM cxnMgr = ConnectionManagerSM.getInstance(mContext);
		Credentials credentials = cxnMgr.getCredentials(network);
		String publicKey = cxnMgr.getISEELPublicKey();
		String keyVersion = cxnMgr.getISEELKeyVersion();
		String algorithm = cxnMgr.getISEELAlgorithm();
		// this method actually retrieves the credentials for the dialer.
		HashMap<String, String> nai_password = new HashMap<String, String>();
		AuthNetworkRecord authrecord = network.getCurrentAuthRecord();
		authrecord.setRequiresNAI(true);
		authrecord.setNetworkUSIDEnabled(true);
		authrecord.setAuthFormat(Config.getInstance(mContext).getAuthFormat(""));
		// getAuthCreds fills nai_password, which is read below under the keys "NAI" and
		// "PASSWORD".
		cxnMgr.getAuthCreds(authrecord, requestId, credentials, nai_password, publicKey, keyVersion, algorithm);
		String username = nai_password.get("NAI");
		String password = "";
		// With dynamic password auth, the password comes from the generated credentials; otherwise
		// the saved user password is used.
		if (UserPref.getInstance(mContext).canDoDynamicPasswordAuth()){
			password = nai_password.get("PASSWORD");
		}else{
			password = UserPref.getInstance(mContext).getPassword();
		}
		if (!StringUtil.isNullOrEmpty(username) && !StringUtil.isNullOrEmpty(password))
			postParams = getAuthJsonString(requestId, ssidHexStr, bssidStr, authMethod, timeCurrentStr, username,
					password);
		else
			Log.e(TAG, "empty username or password");
		return postParams;
	}
	/**
	 * emailId is the NAI username; the params are logged through getLogString before being
	 * serialized with Gson.
	 */
	String getAuthJsonString(String requestId, String ssidHexStr, String bssidStr, String authMethod, String timeCurrentStr, String emailId, String password)
	{
		AuthRequestParams params = new AuthRequestParams(requestId, ssidHexStr, bssidStr, authMethod, timeCurrentStr, emailId, password);
		Log.i(TAG, "Generated auth parameter");
		Log.i(TAG, "Auth Request Params", params.getLogString());
		Gson gson = new Gson();
		return gson.toJson(params);
	}
	private SessionStopRequestParams generateSessionStopParams(WiFiNetwork network, String sessionId)
	{
		SessionStopRequestParams stopRequestParams = null;
		String ssidHexStr = StringUtil.stringToUTF8Hex(network.getSSID());
		String bssidStr = network.getBSSID().replace(":", "");
		String authMethod = network.getCurrentAuthRecord().getAuthMethod().toString();
		long currentTime = System.currentTimeMillis();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeCurrentStr = simpleDateFormat.format(currentTime);
		// Duration is whole seconds by integer division: a start of 1,000,000 ms and a current
		// time of 1,095,500 ms gives 95. A missing or non-positive start time gives 0.
		long sessionTimeInSec;
		String oaaSessionStartData = OAAPref.getSessionStartData(mContext);
		// retrieve the session start time from preference. if found, remove this entry from the preference.
		long startTime = OAAJsonParser.getInstance().getStartTime(oaaSessionStartData, sessionId);
		// The start time is removed as soon as it is read, so a later collectSessionStopRecord for
		// the same session finds -1 and sends nothing.
		oaaSessionStartData = OAAJsonParser.getInstance().removeStartTime(oaaSessionStartData, sessionId);
		OAAPref.setSessionStartData(mContext, oaaSessionStartData);

		// calculate the duration of the session in seconds.
		if (startTime > 0)
			sessionTimeInSec = (currentTime - startTime) / 1000;
		else
			sessionTimeInSec = 0;
		ConnectionManagerSM cxnMgr = ConnectionManagerSM.getInstance(mContext);
		Credentials credentials = cxnMgr.getCredentials(network);
		String publicKey = cxnMgr.getISEELPublicKey();
		String keyVersion = cxnMgr.getISEELKeyVersion();
		String algorithm = cxnMgr.getISEELAlgorithm();
		// this method actually retrieves the credtials for the dialer.
		HashMap<String, String> nai_password = new HashMap<String, String>();
		AuthNetworkRecord authrecord = network.getCurrentAuthRecord();
		authrecord.setRequiresNAI(true);
		authrecord.setNetworkUSIDEnabled(true);
		authrecord.setAuthFormat(Config.getInstance(mContext).getAuthFormat(""));
		cxnMgr.getAuthCreds(authrecord, sessionId, credentials, nai_password, publicKey, keyVersion, algorithm);
		String emailId = nai_password.get("NAI");

		// Rx and Tx come from the Wi-Fi counters that startSessionTracking resets when the session
		// begins.
		stopRequestParams = getSessionStopRequestParams(sessionId, ssidHexStr, bssidStr, authMethod, timeCurrentStr,
				sessionTimeInSec, emailId, mSessionUsage.getWifiSessionRx(), mSessionUsage.getWifiSessionTx());

		return stopRequestParams;
	}
	SessionStopRequestParams getSessionStopRequestParams(String sessionId, String ssidHexStr, String bssidStr, String authMethod, String timeCurrentStr, long sessionTimeInSec,
														 String emailId, long sessionTotalRx, long sessionTotalTx)

	{
		SessionStopRequestParams stopRequestParams = new SessionStopRequestParams(sessionId,
				ssidHexStr, bssidStr, sessionTotalRx,
				sessionTotalTx, sessionTimeInSec, authMethod,
				timeCurrentStr, emailId);
		Log.i(TAG, "Generated session stop parameters");
		Log.i(TAG, "Session stop parameters", stopRequestParams.getLogString());
		return stopRequestParams;
	}

	/**
	 * Used for live sessions. A stop record without a username is logged and dropped, never
	 * queued.
	 */
	private void performSessionStopRequest(String key, SessionStopRequestParams params, boolean immediateUpload)
	{
		if (!StringUtil.isNullOrEmpty(params.getUsername()))
		{
			Gson gson = new Gson();
			String paramStr = gson.toJson(params);
			mOaaSessionStopRecord.performSessionStopRequest(paramStr, key, immediateUpload);
		} else
			Log.e(TAG, "not sending session stop request since username is empty");
	}
	/**
	 * Used during replay with FAILED_ENTRY for both position and size.
	 */
	private void performSessionStopRequest(String key, SessionStopRequestParams params, int positionInListOfRecords, int recordsInList)
	{
		if (!StringUtil.isNullOrEmpty(params.getUsername()))
		{
			Gson gson = new Gson();
			String paramStr = gson.toJson(params);
			mOaaSessionStopRecord.performSessionStopRequest(paramStr, key, positionInListOfRecords, recordsInList);
		} else
			Log.e(TAG, "not sending session stop request since username is empty");
	}
	/**
	 * If the parser returns null, the stored record is left unchanged.
	 */
	private void removeAuthRequestFromPref(String requestId)
	{
		String storageRec = OAAPref.getRecord(mContext);
		storageRec = OAAJsonParser.getInstance().removeAuthRequestParams(storageRec, requestId);
		if (storageRec != null)
		{
			if (OAAPref.setRecord(mContext, storageRec))
				Log.i(TAG, "Removed auth record in preference : " + requestId);
		}
	}
	/**
	 * The password is cleared before storing, while the dialer id and counter are saved with the
	 * record so getPasswordFromSession can rebuild the password at replay.
	 */
	private void addAuthRequestOnPref(String requestId, String authRequestParamsStr)
	{
		Gson gson = new Gson();
		AuthRequestParams params = gson.fromJson(authRequestParamsStr, AuthRequestParams.class);
		params.setPassword(null); // clear the password for the params passed in.
		String storageRec = OAAPref.getRecord(mContext);
		ConnectionManagerSM cxnMgr = ConnectionManagerSM.getInstance(mContext);
		storageRec = OAAJsonParser.getInstance().addAuthRequestParams(storageRec, requestId, params, cxnMgr.getDialerId(), cxnMgr.getDialerCounter());
		if (storageRec != null)
		{
			if (OAAPref.setRecord(mContext, storageRec))
			{
				// Runs only after a successful write, checking the new record size.
				OAAUtil.checkRecordSizeExceeded(mContext, storageRec);
				Log.i(TAG, "Added auth record in preference : " + requestId);
			}
		}
	}
	/**
	 * Returns null without sending when the body is empty, which the replay loop treats as a
	 * failure.
	 */
	private HttpResponse performAuthRequest(String postParam, String requestId, int positionInListOfRecords, int recordsInList)
	{
		if (!StringUtil.isNullOrEmpty(postParam))
		{
			String reqUrl = Config.getInstance(mContext).getOaaAuthRequestURL();
			return mHttpClientHelper.sendHttpRequestSync(requestId,
					reqUrl,
					postParam,
					AUTH_REQUEST_ID,
					positionInListOfRecords,
					recordsInList,
					20);
		} else
		{
			Log.e(TAG, "params cannot be empty");
			return null;
		}
	}
	/**
	 * The method lock only guards creating and starting the thread; the upload itself runs later,
	 * under mUploadLock.
	 */
	synchronized public void uploadFailedSessionRecords()
	{
		// The work runs on its own thread; the upload body is serialized on mUploadLock, so
		// two calls never upload at the same time.
		iPassThread thread = new iPassThread(new Runnable()
		{

			@Override
			public void run()
			{
				synchronized (mUploadLock)
				{
				try
				{
					AuthRequestParams params;
					SessionStopRequestParams stopparams;
					String sessionId = null;
					// The record is re-read from preferences on each iteration because the
					// synchronous auth post calls onResponse, which may rewrite the stored record
					// mid-loop.
					Iterator<String> pendingIds = OAAJsonParser.getInstance().getPendingSessionIds(OAAPref.getRecord(mContext));
					if (pendingIds != null)
					{
						HttpResponse httpResponse;
						ConnectionManagerSM cxnMgr = ConnectionManagerSM.getInstance(mContext);
						while (pendingIds.hasNext())
						{
							sessionId = pendingIds.next();
							SessionData session = OAAJsonParser.getInstance().getSessionData(OAAPref.getRecord(mContext), sessionId);
							boolean connectionAvailable = true;
							// Checked before each session; losing Wi-Fi ends the whole pass,
							// leaving the remaining records for a later call.
							if (!cxnMgr.isInitialized() || !cxnMgr.isWifiConnected())
								connectionAvailable = false;
							if (!connectionAvailable)
							{
								Log.e(TAG, "WiFi is not available canceling the upload");
								break;
							}
							if (session == null)
								continue;
							String accptreject = null;
							params = session.getAuthRequestParams();
							if (params != null)
							{
								// Stored auth params have no password, so it is regenerated from
								// the saved dialer id and counter.
								String password = getPasswordFromSession(session);
								params.setPassword(password);
								if (!StringUtil.isNullOrEmpty(params.getUsername()) && !StringUtil.isNullOrEmpty(password))
								{
									Log.i(TAG, "Call failed auth request", sessionId);
									Log.i(TAG, "Auth Request Params", params.getLogString());
									// The response also reaches onResponse, which on accept or
									// reject removes the stored auth record and, because of
									// FAILED_ENTRY, starts no new session tracking.
									httpResponse = performAuthRequest(new Gson().toJson(params), sessionId, FAILED_ENTRY, FAILED_ENTRY);
									// A non-200 response, a null response or an unparseable body
									// all become "oaaFailure", so the stop record for that session
									// is not sent in this pass.
									if (httpResponse != null && httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK)
									{
										try
										{
											OAAResponse oaaResponse = new Gson().fromJson(httpResponse.getResponseBody(), OAAResponse.class);
											accptreject = oaaResponse.getStatus();
										} catch (IllegalStateException | JsonParseException e)
										{
											Log.e(TAG, "Json Exception", e.getMessage());
											accptreject = "oaaFailure";
										}
									} else
										accptreject = "oaaFailure";
								} else
								{
									Log.e(TAG, "not sending auth request since username or password is empty");
									// The break ends the loop for all remaining sessions, not just
									// this one.
									break;
								}
							}
							// accptreject stays null when the session has no auth params, so its
							// stop record is still sent.
							if (accptreject == null || accptreject.contentEquals("accept"))
							{
								stopparams = session.getSessionStopRequestParams();
								if (stopparams != null)
								{
									Log.i(TAG, "Call failed session stop request", sessionId);
									Log.i(TAG, "Session stop parameters", stopparams.getLogString());
									performSessionStopRequest(sessionId, stopparams, FAILED_ENTRY, FAILED_ENTRY);
								}
							}
						}
					}
				} catch (Exception ex)
				{
					// Any exception ends the current pass; records not yet handled remain in
					// preferences.
					Log.e(TAG, "Failed to upload session : " + ex.getMessage());
				}
				}

			}

		});
		// start the thread.
		thread.start();
	}
	/**
	 * Rebuilds the password from the session's stored dialer id (srcVal) and dialer counter. With
	 * dynamic password auth, sessions whose id prefix equals SESSION_ID_PREFIX_DTAG use
	 * getOTPPassword and all others use getDynamicPassword; otherwise the saved user password is
	 * returned.
	 */
	private String getPasswordFromSession(SessionData session)
	{
		String acaSecret = UserPref.getInstance(mContext).getAcaSecret();
		String acaUserAuthToken = UserPref.getInstance(mContext).getAcaUserAuthToken();

		// always android
		AcaDynamicPasswordJni.PLATFORM_IDENTIFIER platformIdentifier = AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID;
		String srcVal = session.getDialerId();
		String vendorId = OAAUtil.getPrefixFromSessionId(session.getSessionId());
		String pivIncStr = session.getDialerCounter();
		String password = "";
		if (UserPref.getInstance(mContext).canDoDynamicPasswordAuth())
		{
			if (!StringUtil.isNullOrEmpty(vendorId) && vendorId.equals(SESSION_ID_PREFIX_DTAG))
				password = (new AcaDynamicPasswordJni()).getOTPPassword(acaUserAuthToken, acaSecret, platformIdentifier.getValue(), pivIncStr, srcVal);
			else
				password = (new AcaDynamicPasswordJni()).getDynamicPassword(acaUserAuthToken, acaSecret, platformIdentifier.getValue(), pivIncStr, srcVal);
		} else
		{
			password = UserPref.getInstance(mContext).getPassword();
		}
		return password;
	}
	/**
	 * response holds the parsed status string, and postData is the JSON body that was sent,
	 * including the password.
	 */
	@Override
	public void onResponse(String response, String errorDetails, String id, String postData, int requestId, int positionInListOfRecords, int recordsInList)
	{
		if (requestId == AUTH_REQUEST_ID)
		{
			switch (response)
			{
				case "accept":
					// An accepted request needs no retry; only live requests start session
					// tracking, so replays keep the start time recorded earlier.
					removeAuthRequestFromPref(id);
					// If this entry is not from OAAPref
					if (positionInListOfRecords != FAILED_ENTRY)
						startSessionTracking(id);
					break;
				// The request is stored for replay. A replayed request that times out again is
				// stored again through addAuthRequestOnPref.
				case "oaaTimeout":
				case "oaaUnknown":
					Log.i(TAG, errorDetails);
					// If this entry is not from OAAPref
					if (positionInListOfRecords != FAILED_ENTRY)
						startSessionTracking(id);
					addAuthRequestOnPref(id, postData);
					break;
				// A rejected session drops both its auth record and its pending stop record, so no
				// usage is reported for it.
				case "reject":
					removeAuthRequestFromPref(id);
					mOaaSessionStopRecord.removeStopRecordFromPref(id);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Resets the Wi-Fi traffic counters and stores the current time in milliseconds under the
	 * session key; generateSessionStopParams later reads and removes that value.
	 */
	private void startSessionTracking(String key)
	{
		mSessionUsage.resetWiFiCounter();
		mSessionUsage.updateWifiTrafficCounter();
		String oaaSessionStartData = OAAPref.getSessionStartData(mContext);
		oaaSessionStartData = OAAJsonParser.getInstance().addStartTime(oaaSessionStartData, key, System.currentTimeMillis());
		OAAPref.setSessionStartData(mContext, oaaSessionStartData);
	}
}
