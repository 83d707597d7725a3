/*
 * Checks whether the loaded profile's iSEEL keys are accepted by a verification server, and stores
 * the outcome as a validity flag in UserPref. The entry points are the event receivers subscribed
 * in initialize and the provision callback. Each starts a background thread that passes
 * arePrerequisitesMet, builds an NAI and password through AuthNetworkRecord.getAuthCreds, and
 * posts them as XML. ISEELHttpHelper's callback then parses the response code and sets the flag.
 * Failed authentications are stored encrypted in a private preferences file, replayed on the next
 * Wi-Fi connection, and then the file is cleared. The profile fields are loaded only on a
 * successful provision completion, so until then isISEELEnabled returns false and no check runs.
 */
package com.sollevel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.conn.Credentials;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.AccountChangeParams;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.ISEELResponseXML;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.sqm.SQMIseelDiagHelper;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Usid;
import com.sollevel.util.Util;
import com.sollevel.util.iPassThread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * ISEELAccessHelper initiates iSEEL verification calls and handles their responses.
 * 
 * API contract:
 * - create instance using getInstance, and initialize 
 * - check isISEELEnabled to find out if iSEEL is supported by the profile and its keys
 *   were validated successfully.
 * - onAuthenticationEvent receives authentication success/fail information; NAI strings of
 *   failed authentications are cached and replayed on the next Wi-Fi connection.
 *     
 * - iSEEL checks will be initiated in following cases:
 *   - when client gets a successful provision complete event,
 *   - when domain or prefix of the account changes,
 *   - on the next connection, after a check that could not be made or did not succeed.
 */
public class ISEELAccessHelper {
	private static final String TAG = "OM.ISEELAccessHelper";
	/**
	 * Created lazily by getInstance; its context is replaced by each call to initialize.
	 */
	private static ISEELAccessHelper mSingleton = null;
	
	/*
	 * Preferences file holding NAI strings of failed authentications, replayed on the next
	 * Wi-Fi connection.
	 */
	public static final String NAI_CACHE_FILE_NAME = "cached_nai_strings";
	/**
	 * Key in the default shared preferences for a long counter (default 0), which getDialerCounter
	 * encodes to three characters.
	 */
	public static final String DIALER_COUNTER = "dialerCounter";

	
	private Context mContext;
	private NAICache mNAICache ;
	private String mISEELVerificationURL ;
	private String mISEELPublicKey;
	private String mISEELKeyVersion;
	private String mISEELAlgorithm;
	/**
	 * Copied from ApplicationPrefs on provision completion; the value zero makes
	 * arePrerequisitesMet refuse every check.
	 */
	private int mActivatedState = 0;

	/**
	 * Set true on a CONNECTED event and false on DISCONNECTED or CONNECTION_FAILED; checks
	 * attempted while false are deferred through mRetryWhenOnline.
	 */
	private boolean mIsOnline = false;
	/**
	 * Stays false until a successful provision completion loads it, so isISEELEnabled returns
	 * false and onAuthenticationEvent ignores results until then.
	 */
	private boolean mProfileSupportsISEEL;
	private boolean mProfileUSIDEnabled;
	/**
	 * When true, account-change checks use the unverified username, password, domain and prefix
	 * instead of the saved ones.
	 */
	private boolean mCredCheckEnabled;

	private ProvisionCallbackHandler mProvisionCbHandler = new ProvisionCallbackHandler();

	/**
	 * Set when a check is deferred offline, when an authentication fails, or when an
	 * account-change or profile-update request fails; the next CONNECTED event clears it and
	 * starts one OnConnectionSuccess check.
	 */
	private boolean mRetryWhenOnline = false;

	/**
	 * Substituted when the stored username or password is empty, so credentials can still be
	 * generated for a check.
	 */
	private final String DUMMY_ISEEL_USERNAME = "android_user";
	private final String DUMMY_ISEEL_PASSWORD = "android_password";

	private ISEELAccessHelper(Context context)
	{
		mContext = context;
		Log.i(TAG, String.format("ISEELAccessResponseHelper instance %d", this.hashCode()));

	}


	/**
	 * Synchronized so concurrent first calls create a single instance; the context passed to later
	 * calls is ignored here, and initialize is what replaces it.
	 */
	public static synchronized ISEELAccessHelper getInstance(Context context)
	{
		if (mSingleton == null)
		{
			mSingleton = new ISEELAccessHelper(context);
		}
		return mSingleton;
	}

	/**
	 * Must run after getInstance and before any event arrives, because it creates mNAICache, which
	 * the replay and auth-failure paths use, and it registers the receivers that start every
	 * check.
	 */
	public void initialize(Context context)
	{
		mContext = context;
		mNAICache = new NAICache();
		EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultEventReceiver());
		EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangedEventListener());
		EventCenter.getInstance().subscribe(OMISEELAuthEvent.class, new AuthFailureEventReceiver());
		mProvisionCbHandler.register();     
		Log.i(TAG, "Initialized ISEELAccessHelper");
	}

	/**
	 * 
	 * @return true, if iSEEL is enabled based on verification checks made. False means
	 * 		either the client is not configured for iSEEL or if the validation is failing
	 * 		(invalid iSEEL static key). 
	 */
	public boolean isISEELEnabled()
	{
		// The stored flag counts only while the loaded profile supports iSEEL; for example, a flag
		// of true with an unsupported profile returns false.
		UserPref userPref = UserPref.getInstance(mContext);
		boolean enabled = userPref.isISEELKeysValid();
		if( mProfileSupportsISEEL )
		{
			return enabled;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Initiate iSEEL verification
	 * @param validationType
	 * @param naiString
	 * @param iseelPassword
	 */
	private void validateISEELKey(ISEELValidation validationType, String naiString, String iseelPassword)
	{
		// Runs on the calling background thread and only sends the request; the result arrives
		// later in ISEELHttpHelper.httpInterfaceCallback. An empty NAI or URL ends with a log
		// only, leaving both the validity flag and the retry flag unchanged.
		if (StringUtil.isNullOrEmpty(naiString))
		{
			Log.e(TAG, "Will not check iseel validity, NAI string is empty");
			return;
		}

		String url = mISEELVerificationURL;
		if ( StringUtil.isNullOrEmpty(url))
		{
			Log.e(TAG, "iSEEL verification URL is missing/empty. Will not verify iSEEL configuration.");
			return;
		}

		String postData = getPostData(naiString, iseelPassword);
		Log.i(TAG, "checking iSEEL for nai: ", Util.getLogFilteredString(naiString, 2));
		// A new helper is created for each request, so each callback keeps its own NAI and
		// validation type even when several replays are in flight.
		ISEELHttpHelper http = new ISEELHttpHelper(Constants.USER_AGENT);
		http.setNaiString(naiString);
		http.sendHttpRequest(validationType, url, 1, postData);
	}

	private String getDialerCounter() 
	{    	
	    // Reads the counter as a long, defaulting to 0 when unset, and encodes it to three
	    // characters for credential generation.
	    long counterValue = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(DIALER_COUNTER, 0L);
		return Usid.getEncodedCounter(counterValue, 3);
	}

	private boolean getAuthCreds(String prefix, String userName, String password, String domain, Map<String, String> credentials, String sessionID)
	{
		// Produces the NAI and password into the given map under the keys "NAI" and "PASSWORD",
		// which the caller reads. A null map is replaced by a local one whose contents the caller
		// never sees, so validateISEELKey passes its own.
		String authFormat = AccountUtil.getAuthFormat(mContext);
		String counter = getDialerCounter();
		String clientID = ApplicationPrefs.getInstance(mContext).getClientID();

		// A missing client ID, session ID or counter is replaced by a fixed string of 5, 10 or 3
		// zero characters, so credential generation always gets values of those lengths.
		if (StringUtil.isNullOrEmpty(clientID))
		{
			clientID = "00000";
		}
		if (StringUtil.isNullOrEmpty(sessionID))
		{
			sessionID = "0000000000";
		}
		if ( StringUtil.isNullOrEmpty(counter))
		{
			counter = "000";
		}
		if(credentials == null)
		{
			credentials = new HashMap<String, String>();
		}
		// Uses iSeel password mode, with the USID flag read from Config rather than from
		// mProfileUSIDEnabled. The public key, key version and algorithm come from fields set at
		// the last provision.
		AuthNetworkRecord authNetworkRecord = new AuthNetworkRecord(true, Config.getInstance(mContext).getProfileUSIDEnabled(), authFormat, IpassNwRecord.EnumNwPasswordMode.iSeel);
		Credentials creds = new Credentials(prefix, userName, password, domain, false);
		AcaDynamicPasswordJni jni = new AcaDynamicPasswordJni();
		return authNetworkRecord.getAuthCreds(jni, mContext, Config.getInstance(mContext), UserPref.getInstance(mContext),
				sessionID, clientID, counter, creds, true, credentials, mISEELPublicKey, mISEELKeyVersion, mISEELAlgorithm);
	}

	private String getPostData(String naiString, String iseelPassword)
	{
		// The NAI and password are inserted as-is into CDATA sections of the request body.
		return "<authenticationRequest><credentials><nai><![CDATA[" + naiString + "]]></nai><password><![CDATA[" + iseelPassword + "]]></password></credentials></authenticationRequest>";
	}


	private boolean arePrerequisitesMet()
	{
		// Checks run in a fixed order and the first failure returns. Only the offline case sets
		// mRetryWhenOnline, so the other refusals are not retried automatically.
		if(mActivatedState == 0)
		{
			Log.i(TAG, "iSEEL validation not required: application not activated");
			return false;
		}

		// profile doesn't support iSEEL, don't check for iSEEL
		if( !mProfileSupportsISEEL )
		{
			Log.i(TAG, "iSEEL validation not required: profile does not support ISEEL");
			return false;
		}

		// Passes when either the saved or the unverified domain/prefix is present, so a check can
		// proceed on the unverified values alone.
		if ((!AccountUtil.isDomainOrPrefixSet(mContext)) && (!isUnverifiedDomainOrPrefixSet()))
		{
			Log.i(TAG, "no iSEEL validation now: domain/prefix field is empty");
			return false;
		}

		if (!mIsOnline)
		{
			Log.i(TAG, "no iSEEL validation now: no internet");
			mRetryWhenOnline = true;
			return false;
		}


		// Dynamic password authentication, we needn't do iSEEL checks
		if (UserPref.getInstance(mContext).canDoDynamicPasswordAuth()) {
			Log.i(TAG, "no iSEEL validation : client can do dynamic password authentication");
			return false;
		}

		return true;
	}

	/**
	 * Called with the result of a client authentication.
	 * @param naiString
	 * @param iseelPassword
	 */
	public void onAuthenticationEvent(final String naiString, final String iseelPassword, boolean success)
	{
		
		// Successful authentications are ignored; only failures are cached for replay.
		if ( !mProfileSupportsISEEL)
		{
			return;
		}
		
		if (!success)
		{
			// once the NAI strings are replayed *all* will be completely dropped,
			// So we needn't worry about duplicates here in naiStrings cache.
			new iPassThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i(TAG, "authentication failed, will recheck iSEEL on next connection");
					// The cache is keyed by NAI, so a repeated failure for the same NAI overwrites
					// the earlier password instead of adding an entry.
					mRetryWhenOnline = true;
					mNAICache.save(naiString, iseelPassword);				
				}

			}, "iseel_cache_nai_string").start();
		}
	}


	/**
	 * Check all cached NAI strings of failed authentications on a separate thread.
	 */
	private void asyncReplayFailedNAIs()
	{
		// Runs the replay off the event thread, because it reads and decrypts preferences and
		// issues one request for each cached entry.
		new iPassThread(new Runnable()
		{
			@Override
			public void run()
			{
				replayFailedNAIs();
			}
		}, "iseel_replayFailedNAIs").start();
	}

	private void replayFailedNAIs()
	{
		// A refusal here leaves the cache intact; for example, a Wi-Fi connection before
		// activation keeps every entry for a later connection.
		if (!arePrerequisitesMet())
		{
			return;
		}
	
		// Locks the same monitor the NAICache methods use, so a concurrent save waits until the
		// replay and clear finish and is not wiped mid-iteration.
		synchronized(mNAICache)
		{
			try
			{
				HashMap<String,String> naiStrings = mNAICache.getCachedNAIs();

				if (naiStrings == null)
				{
					return;
				}

				int count = naiStrings.size();
				if ( count== 0)
				{
					return;
				}

				Log.i(TAG, String.format("rechecking failed nai strings. Cached NAI count: %d", count));

				Iterator<Map.Entry<String, String>> it = naiStrings.entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry<String, String> entry = it.next();
					String naiString = entry.getKey();
					String iseelPassword = entry.getValue();
					// Each entry sends its own asynchronous request, so the response processed
					// last decides the final validity flag.
					validateISEELKey(ISEELValidation.OnFailedAttempts, naiString, iseelPassword);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error creating failed iseel diagnostic records");
				Log.e(TAG, String.format("Error: %s StackTrace: %s", ex.getMessage(), ex.getStackTrace()));

			} finally 
			{
				// Runs on every path after the lock is taken, including the early returns for a
				// null or empty map, so each replay drains the cache whether or not the requests
				// succeed.
				mNAICache.clear();
			}
		}
	}

	/**
	 * Closes a stream quietly; an IOException is only logged.
	 */
	private void close(InputStream stream)
	{
		if ( stream != null)
		{
			try {
				stream.close();
			}
			catch(IOException ex)
			{
				Log.e(TAG, "IOException: ", ex.getMessage());
			}
		}
	}


	private void handleHttpResponse(String responseData, String naiString)
	{
		ISEELResponseXML iseelResponse = new ISEELResponseXML();
		ByteArrayInputStream byteStream = null;
		try
		{
			// The body is converted with the platform default charset before the XML is parsed.
			byteStream = new ByteArrayInputStream(responseData.getBytes());
			iseelResponse.readXML(byteStream);
			String responseCode = iseelResponse.getResponseCode();

			Log.i(TAG, String.format("iSEEL check result for nai:%s responseCode=%s", Util.getLogFilteredString(naiString, 2), responseCode));

			UserPref userPref = UserPref.getInstance(mContext);
			// The previous flag is read before it is overwritten, so the change between the two
			// values can be detected.
			boolean previousEnabled = userPref.isISEELKeysValid();
			boolean currentEnabled = ISEELResult.iseelValid(responseCode);
			
			setISEELKeysValid(currentEnabled);
			// iSEEL diagnostic record will be created when:
			// - the iSEEL keys are invalid, OR
			// - the keys just became valid (transition in the Enabled state).
			
			if ( !currentEnabled || previousEnabled != currentEnabled)
			{
				// Example: previous true and code "50" gives no record; previous false and "50"
				// gives a record; any other code gives a record on every check.
				createDiagRecord(responseCode, naiString);
			}
			else
			{
				Log.i(TAG, String.format("Not creating iSEEL diag record; previous Enabled=%s, current enable=%s",
						previousEnabled, currentEnabled));
			}

		}
		catch (Exception ex)
		{
			// A parse failure leaves the validity flag as it was, since setISEELKeysValid is
			// reached only after a code is read.
			Log.e(TAG, "Error parsing iseel web response");
			Log.e(TAG, String.format("Error: %s StackTrace: %s", ex.getMessage(), ex.getStackTrace()));
		}
		finally
		{
			close(byteStream);
		}
	}

	private void createDiagRecord(String responseCode, String naiString)
	{
		SQMIseelDiagHelper diagHelper = SQMIseelDiagHelper.getInstance(mContext);
		diagHelper.createRecord(responseCode, naiString);
	}
	
	/**
	 * Returns false only when the unverified domain is empty, AccountUtil.isDomainPresent finds no
	 * domain in the unverified prefix, and that prefix is empty; any one of these present counts
	 * as set.
	 */
	private boolean isUnverifiedDomainOrPrefixSet() {
		UserPref user = UserPref.getInstance(mContext);
		boolean isSet = true;
		if(StringUtil.isNullOrEmpty(user.getUnverifieddomain()) && !AccountUtil.isDomainPresent(user.getUnverifiedPrefix()) && StringUtil.isNullOrEmpty(user.getUnverifiedPrefix())){
			isSet = false;
			Log.i(TAG, "unverified domain/prefix field is also empty");
		}
		return isSet;
	}

	private void setISEELKeysValid(boolean valid)
	{
		UserPref userPref = UserPref.getInstance(mContext);
		userPref.setISEELKeysValid(valid);	
	}
	
	private class ISEELHttpHelper implements HttpCallBack
	{
		OMHttpClient mHttpClient = null;
		private String mNaiString;
		/**
		 * Holds Default until sendHttpRequest sets it; the callback uses it to decide whether an
		 * HTTP failure schedules a retry.
		 */
		private ISEELValidation mValidationType = ISEELValidation.Default;
		
		public ISEELHttpHelper(String userAgent)
		{
			mHttpClient = new OMHttpClient(this, userAgent);
			mHttpClient.setContentType("application/xml");
			mHttpClient.setLogResponseData(false);
		}

		@Override
		public void httpInterfaceCallback(UserRequest r)
		{
			synchronized(this)
			{
				// Runs on the HTTP client's callback; the lock serializes callbacks for this
				// helper instance only.
				int statusCode = mHttpClient.getStatusCode();
				Log.i(TAG, String.format("iSEEL check result: http status code:%d for nai:%s type:%s ", 
						statusCode, Util.getLogFilteredString(mNaiString, 2), mValidationType.toString()));			
				if (statusCode != HttpURLConnection.HTTP_OK)
				{
					Log.i(TAG, "failed to get response, resetting iSEEL enabled as false");
					// Any non-200 status clears the flag, even if an earlier check had set it
					// valid.
					setISEELKeysValid(false);
					// For on failed attempts / on connection success, we already do re-checks.
					// Needn't duplicate that effort.
					if ((mValidationType == ISEELValidation.OnAccountChange) ||
						(mValidationType == ISEELValidation.OnProfileUpdate))
							
					{
						// Only account-change and profile-update checks schedule a retry here;
						// failed-attempt and connection-success checks are already repeated by the
						// connection handler.
						mRetryWhenOnline = true;
					}					
				}
				else
				{
					String data = mHttpClient.getResponseData();
					Log.d(TAG, String.format("processing iSEEL resposne stream: %s", data));
					// With a 200 status, the response code in the body decides the flag.
					handleHttpResponse(data, mNaiString);
				}
			}
		}

		public void sendHttpRequest(ISEELValidation validationType, String url, int method, String inData)
		{
			// Stored before sending so the callback reports and acts on the correct trigger.
			mValidationType = validationType;
			mHttpClient.sendHttpRequest(url, method, inData);
		}


		public void setNaiString(String naiString) {
			mNaiString = naiString;
		}
	}

	/**
	 * Records what started a check: OnAccountChange alone switches to the unverified credentials,
	 * and OnAccountChange and OnProfileUpdate alone retry after an HTTP failure.
	 */
	private enum ISEELValidation
	{
		Default,
		OnAccountChange,
		OnProfileUpdate,
		OnFailedAttempts,
		OnConnectionSuccess,
	}

	private static class ISEELResult
	{
		public static final int RESULT_SUCCESS = 50;
		public static final int RESULT_UNEXPEXTED_ALGORITHM = 1;
		public static final int RESULT_GENERAL_ERROR = 2;
		public static final int RESULT_PASSWORD_LENGTH_FAILURE = 3;
		public static final int RESULT_PROVISION_ERROR = 4;
		public static final int RESULT_DOMAIN_RESOLUTION_FAILED = 5;
		public static final int RESULT_DECRYPTION_FAILURE = 6;
		public static final int RESULT_NO_PRIVATE_KEY_FOUND = 7;
		public static final int RESULT_BAD_INPUT = 8;			
		public static final boolean VALID = true;
		public static final boolean INVALID = false;
		private static final List<Integer> mInvalidCodes = new ArrayList<Integer>();
		static 
		{
			mInvalidCodes.add(RESULT_PASSWORD_LENGTH_FAILURE);
			mInvalidCodes.add(RESULT_PROVISION_ERROR);
			mInvalidCodes.add(RESULT_DOMAIN_RESOLUTION_FAILED);
			mInvalidCodes.add(RESULT_DECRYPTION_FAILURE);
			mInvalidCodes.add(RESULT_NO_PRIVATE_KEY_FOUND);
		}
		/**
		 * Parses the trimmed code as an integer. 50 gives VALID; any other number, a null or empty
		 * string, or non-numeric text gives INVALID. For example, " 50 " is valid, while "5" and
		 * "abc" are invalid.
		 */
		static boolean iseelValid(String responseCode)
		{
			if (StringUtil.isNullOrEmpty(responseCode))
			{
				return INVALID;
			}
			
			try
			{
				int code = Integer.valueOf(responseCode.trim());
				if ( code == RESULT_SUCCESS)
				{
					return VALID;
				}
				if( mInvalidCodes.contains(code))
				{
					return INVALID;
				}
				else
				{
					return INVALID;
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "exception while parsing iSEEL response code");
				Log.e(TAG, ex.getMessage());
				return INVALID;
			}			
		}
	}

	/**
	 * Forwards every auth event, successes included; onAuthenticationEvent does the filtering.
	 */
	private class AuthFailureEventReceiver extends OMEventReceiver<OMISEELAuthEvent>
	{
		@Override
		public void onEvent(OMISEELAuthEvent event) 
		{
			onAuthenticationEvent(event.getNaiString(), event.getPassword(), event.isSuccess());
		}		
	}

	/**
	 * Receiver for connection result events.
	 * On connection, replays failed NAI strings (Wi-Fi only) and rechecks iSEEL if a previous
	 * check didn't succeed; tracks online state.
	 */
	private class ConnectionResultEventReceiver extends OMEventReceiver<OMConnectionResultEvent>
	{
		public ConnectionResultEventReceiver()
		{
		}		
		
		@Override
		public void onEvent(OMConnectionResultEvent event)
		{
			EnumConnectionStatus status = event.getStatus();

			if ( status == EnumConnectionStatus.CONNECTED )
			{
				mIsOnline = true;
				// The replay runs only on Wi-Fi; connections of other types leave cached entries
				// for a later Wi-Fi connection.
				if (event.getNetworkType() == EnumOMNetworkType.WIFI) {
					asyncReplayFailedNAIs();
				}
				if (mRetryWhenOnline)
				{
					Log.i(TAG, "previous iSEEL check didn't succeed, rechecking now");
					// Cleared before the asynchronous check starts; if that check is refused
					// because the device is offline again, arePrerequisitesMet sets it back.
					mRetryWhenOnline = false;
					// The event's session ID feeds credential generation; when it is empty,
					// getAuthCreds substitutes its default.
					asyncValidateISEELKey(ISEELValidation.OnConnectionSuccess, event.getCurrentSessionId());
				}
			}
			else if ( status == EnumConnectionStatus.DISCONNECTED || status == EnumConnectionStatus.CONNECTION_FAILED)
			{
				// Any other status leaves mIsOnline unchanged.
				mIsOnline = false;
			}
		}
	}

	private class AccountChangedEventListener extends OMEventReceiver<OMAccountChangeEvent>
	{
		/*
		 * Doing validate ISEEL keys when domain/prefix changes.
		 */
		@Override
		public void onEvent(OMAccountChangeEvent event) 
		{
			// Null params, or changes that touch neither domain nor prefix, start no check. An
			// empty session ID is passed, so the default session ID is used.
			AccountChangeParams params = event.getAccountChangeParams();
			if ( (params != null) && 
				 (params.DomainChanged || params.PrefixChanged) )
			{
				Log.i(TAG, "account changed (domain/prefix changed), validating iseel");
				asyncValidateISEELKey(ISEELValidation.OnAccountChange, "");
			}
		}
	}

	private class ProvisionCallbackHandler implements ProvisionReceiver.Callback
	{
		ProvisionReceiver mReceiver = new ProvisionReceiver();

		private void register()
		{
			mReceiver.register(this);
		}
		/*
		 * We will validate ISEEL keys when provisioning completes successfully,
		 * after reloading the iSEEL settings from the profile.
		 */
		@Override
		public void onProvisionCallback(OMProvisionEvent events)
		{
			
			ProvisionManager.ProvisionOperationState opState = events.getOperationState();
			ProvisionManager.ProvisionResult result = events.getResult();
			if (( opState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED) &&
				( result  == ProvisionManager.ProvisionResult.SUCCESS))
			{
				Log.i(TAG, "provision completed event received, will initiate iSEEL validation");
				// Reset before reloading, so isISEELEnabled reports false until the new check's
				// response returns code 50.
				setISEELKeysValid(false);
				// These fields must be set before the check is queued, because arePrerequisitesMet
				// and getAuthCreds read them on the worker thread.
				mISEELPublicKey = Config.getInstance(mContext).getISEELPublicKey();
				mISEELKeyVersion = Config.getInstance(mContext).getISEELKeyVersion();
				mISEELAlgorithm = Config.getInstance(mContext).getISEELAlgorithm();
				mProfileSupportsISEEL = Config.getInstance(mContext).getProfileISEELSupported();
				mISEELVerificationURL = Config.getInstance(mContext).getISEELVerificationURL();
				mProfileUSIDEnabled = Config.getInstance(mContext).getProfileUSIDEnabled();
				mCredCheckEnabled = Config.getInstance(mContext).isCheckCredEnabled();
				mActivatedState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
				asyncValidateISEELKey(ISEELValidation.OnProfileUpdate, "");
			}
		}
	}

	private void asyncValidateISEELKey(final ISEELValidation iseelValidationType, final String sessionID)
	{
		new iPassThread(new Runnable() {

			@Override
			public void run() {
				// Calls the two-argument overload, which gathers credentials and then calls the
				// three-argument overload to send the request.
				validateISEELKey(iseelValidationType, sessionID);
			}

		}, "validate_iseel_key").start();

	}

	private void validateISEELKey(ISEELValidation iseelValidationType, String sessionID)
	{
		try
		{
			Log.i(TAG, String.format("initiating iSEEL verification:%s", iseelValidationType.toString()));

			// An offline refusal is retried on the next connection; other refusals need a later
			// event to start a new check.
			if (!arePrerequisitesMet())
			{
				Log.i(TAG, "prerequisites not met. Will verify iSEEL later.");
				return;
			}

			UserPref user = UserPref.getInstance(mContext);
			String userName = user.getUserName();
			String password = user.getPassword();
			String domain   = user.getDomain();
			String prefix = AccountUtil.getPrefix(mContext);


			if (iseelValidationType == ISEELValidation.OnAccountChange)
			{
				// Unverified credentials apply only to account changes and only when the
				// credential check is enabled; otherwise the saved values are used.
				boolean useUnverifiedCreds = mCredCheckEnabled;
				Log.d(TAG, String.format("using %s credentials for iSEEL validation", useUnverifiedCreds ? "unverified": "saved"));		
				if (useUnverifiedCreds)
				{
					userName = user.getUnverifiedUserName();
					password = user.getUnverifiedPassword();
					domain   = user.getUnverifieddomain();
					prefix   = user.getUnverifiedPrefix();
				}
			}

			if (StringUtil.isNullOrEmpty(userName))
			{
				userName = DUMMY_ISEEL_USERNAME;
			}
			if ( StringUtil.isNullOrEmpty(password))
			{
				password = DUMMY_ISEEL_PASSWORD;
			}	

			HashMap<String, String> creds = new HashMap<String, String>();

			if (getAuthCreds(prefix, userName, password, domain, creds, sessionID ))
			{
				// Reads the two keys that getAuthCreds fills; if generation fails, nothing is sent
				// and no retry is scheduled.
				String naiString = creds.get("NAI");
				String iseelPassword = creds.get("PASSWORD");
				validateISEELKey(iseelValidationType, naiString, iseelPassword);
			} else  {
				Log.e(TAG, "failed to get credentials for iSEEL validation");
			}
		}
		catch (Exception ex) {
			// Any exception during preparation is logged and stops this check without changing the
			// flags.
			Log.e(TAG, "error initiating iSEEL verification");
			Log.e(TAG, String.format("ErrorMessage: %s StackTrace: %s", ex.getMessage(), ex.getStackTrace()));
		} finally {
			Log.i(TAG, String.format("iSEEL initiation completed:%s", iseelValidationType.toString()));
		}
	}



	/**
	 * Private preferences file in which each key is an NAI and its value is the encrypted
	 * password, plus one reserved entry under SECRET_KEY holding the encryption key.
	 */
	private class NAICache
	{
		private final String SECRET_KEY = "cache_string_instance";
		SharedPreferences mPrefs  = null;

		NAICache()
		{
			mPrefs = mContext.getSharedPreferences(NAI_CACHE_FILE_NAME, Context.MODE_PRIVATE);
		}
		/*
		 * Description : create secret key and set it in preference value
		 */
		private String getSecretKey()
		{
			String cachedSecretKey = mPrefs.getString(SECRET_KEY, null);
			String secretKey = null;
			try
			{
				// Reuses the stored key when present; otherwise generates one, and uses
				// generateDefaultKey if the algorithm is unavailable.
				secretKey = StringUtil.isNullOrEmpty(cachedSecretKey) ? EncryptionUtil.getAESKey() : cachedSecretKey;				
			}
			catch(NoSuchAlgorithmException ex)
			{
				Log.e(TAG, ex.getMessage());
				secretKey = generateDefaultKey();
			}
			finally
			{ 			
				// Written back on every call, so the key generated by the first save persists and
				// is reused when entries are later decrypted.
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(SECRET_KEY, secretKey);
				editor.commit();
			}

			return secretKey;
		} 

		private String generateDefaultKey()
		{
			byte[] secretKey = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};


			return Base64.encodeToString(secretKey, Base64.DEFAULT);
		}

		private String encrypt(String data)
		{   	    	
			return EncryptionUtil.encryptDataUsingAES(getSecretKey(), data);
		}

		private String decrypt(String data)
		{   	    	   
			return EncryptionUtil.decryptDataUsingAES(Base64.decode(getSecretKey(),Base64.DEFAULT), data);
		}

		/**
		 * 
		 * @param naiString Key of the map
		 * @param iseelPassword Value for the key.
		 */
		void save(String naiString, String iseelPassword)
		{
			synchronized (this){
				String encryptedPassword = encrypt(iseelPassword);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(naiString, encryptedPassword);
				editor.commit();
			}
		}

		HashMap<String, String> getCachedNAIs()
		{
			synchronized(this){
				try
				{
					// getAll returns every entry, the key entry included, and the cast assumes all
					// values are strings.
					Map<String, String> naiStrings = (Map<String, String>)mPrefs.getAll();
					if ( naiStrings != null)
					{
						HashMap<String, String> hashNaiStrings = new HashMap<String, String>();
						for(Map.Entry<String, String> entry: naiStrings.entrySet())
						{
							// skip the stored secret key
							if(entry.getKey().equals(SECRET_KEY))
								continue;
							// A decryption failure on any entry jumps to the catch and returns
							// null for the whole read, after which replayFailedNAIs clears the
							// cache.
							String decryptedPassword = decrypt(entry.getValue());
							hashNaiStrings.put(entry.getKey(), decryptedPassword);
						}
						return hashNaiStrings;
					}
				}
				catch(Exception ex)
				{
					Log.e(TAG, "exception while reading cached nai. Error: ", ex.getMessage());
				}
				return null;
			}  
		}

		/**
		 * Removes the stored key as well as the NAIs, so the next save generates a new key.
		 */
		public void clear()
		{
			synchronized (this){
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.clear();		
				edit.commit();
			}
		}
	}
}
