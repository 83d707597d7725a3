/*
 * Runs one URL-driven provisioning per work intent: it reads settings from the query of the
 * intent's data URI, validates them and starts provisioning through ProvisionManager. Each outcome
 * is broadcast as an integer code in EXTRA_RESULT under ACTION_PROVISION_RESULT. Outcomes known
 * right after doProvision are sent at once. Otherwise the final result arrives later as an
 * OMProvisionEvent through the ProvisionReceiver subscribed between onCreate and onDestroy, and
 * onProvisionCallback maps it to a code and stops the service.
 */
package com.sollevel.service;

import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.constants.ActivationMode;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.update.Configuration;
import com.sollevel.update.ProvisionManager;
import com.sollevel.update.ProvisionManager.ProvisionOperationState;
import com.sollevel.update.ProvisionManager.ProvisionResult;
import com.sollevel.update.ProvisionManager.ProvisionStatus;
import com.sollevel.util.Log;
import com.sollevel.util.SecureProvisionUtil;
import com.sollevel.util.StringUtil;

public class ClientProvisioning extends JobIntentService implements
        ProvisionReceiver.Callback {

	public static String EXTRA_RESULT = "EXTRA_RESULT";
	public static String ACTION_PROVISION_RESULT = "client_x.android.prov.result";

	// result value
	public static final int PROVISION_RESULT_SUCCESS = 0;
	public static final int PROVISION_RESULT_FAILED = 1;
	public static final int PROVISION_RESULT_INTERNAL_ERROR = 2;
	public static final int PROVISION_RESULT_INVALID_PARAMETER = 11;

	public static final int PROVISION_RESULT_INVALID_PROFILE = 10;
	public static final int PROVISION_RESULT_INCOMPATIBLE_DOMAIN = 20;
	public static final int PROVISION_RESULT_INCOMPATIBLE_PREFIX = 21;
	public static final int PROVISION_RESULT_INCOMPATIBLE_AUTOLOGIN = 22;
	public static final int PROVISION_RESULT_INCOMPATIBLE_USERNAME_PASSWORD = 23;
	public static final int PROVISION_RESULT_SERVER_ERROR = 30;
	public static final int PROVISION_RESULT_ACTIVATION_ERROR = 31;
	public static final int PROVISION_RESULT_NO_INTERNET = 32;
	public static final int PROVISION_RESULT_PROFILE_NOT_FOUND = 33;
	public static final int PROVISION_RESULT_PROVISION_BUSY = 34;

	private static String TAG = "OM.ClientProvisioning";
	private static final String YES = "Y";
	private static final String NO = "N";

	/**
	 * Also read later by onProvisionCallback, so a late result uses the mode of the most recently
	 * handled intent.
	 */
	Boolean mSilentActivation = false;

	private ProvisionReceiver mProvisionReceiver = new ProvisionReceiver();

	/**
	 * In silent mode only receivers registered with LocalBroadcastManager in this process get the
	 * code; otherwise it is a system-wide broadcast.
	 */
	private void notifyProvisionResult(final int result) {

		Intent intent = new Intent(ACTION_PROVISION_RESULT);
		intent.putExtra(EXTRA_RESULT, result);
		if (mSilentActivation) {
			Log.i(TAG, "Notifying Provision Result in Silent Mode " + result);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} else {
			sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		// Subscribed for the whole service lifetime, so completion events that arrive after
		// onHandleWork returns are still handled.
		mProvisionReceiver.register(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		mProvisionReceiver.unregister();
		super.onDestroy();
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Without an intent or a data URI, nothing is broadcast and stopSelf is not called.
		if (intent == null) {
			return;
		}

		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}

		String profileId = uri.getQueryParameter("pid");
		String pin = uri.getQueryParameter("pin");
		String test = uri.getQueryParameter("test");
		String obfuscation = uri.getQueryParameter("obfuscation");
		String userName = uri.getQueryParameter("username");
		String password = uri.getQueryParameter("password");
		String domain = uri.getQueryParameter("domain");
		String prefix = uri.getQueryParameter("prefix");
		String autologin = uri.getQueryParameter("autologin");
		String silentMode = uri.getQueryParameter("silentmode");
		String version = uri.getQueryParameter("version");

		mSilentActivation = false;
		if (silentMode != null && silentMode.equalsIgnoreCase(YES)) {
			mSilentActivation = true;
			Log.i(TAG, "Provisioning started  in Silent Mode");
		}

		boolean bInvalidParameter = false, bStopService = false;

		// When the flag is Y and a password is present, the password is URI-decoded and then
		// restored by SecureProvisionUtil, using the v2 routine only for version "2". A null
		// result marks the request invalid.
		if (obfuscation != null && obfuscation.equalsIgnoreCase(YES)
				&& !StringUtil.isNullOrEmpty(password)) {
			// string must be decoded first
			String pass = Uri.decode(password);
			if (!StringUtil.isNullOrEmpty(version) && version.equals("2")) {
				password = SecureProvisionUtil.unObfuscateDatav2(pass);
			} else {
				password = SecureProvisionUtil.unObfuscateData(pass);
			}

			if (password == null) {
				Log.i(TAG, "invalid parameter");
				bInvalidParameter = true;
				// This check and the autologin check below can both fail, so one intent can
				// broadcast INVALID_PARAMETER twice.
				notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
			}
		}

		// the test parameter is only checked when autologin is valid
		if (autologin != null && !autologin.equalsIgnoreCase(YES) && !autologin.equalsIgnoreCase(NO)) {
			Log.i(TAG, "invalid parameter");
			bInvalidParameter = true;
			notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
		} else if (!StringUtil.isNullOrEmpty(profileId) && test != null
				&& !test.equalsIgnoreCase(YES) && !test.equalsIgnoreCase(NO)) {
			// Reached for pid=42&test=maybe; test=maybe without a pid is not checked here and
			// later counts as not test.
			Log.i(TAG, "invalid parameter");
			bInvalidParameter = true;
			notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
		}

		if (!bInvalidParameter) {
			// Only a test value of Y, in any case, selects test mode. Absent autologin gives (use
			// false, value false), "y" gives (true, true) and "N" gives (true, false).
			boolean bTest = test == null ? false : test.equalsIgnoreCase(YES) ? true : false;
			Boolean value = autologin == null ? false
					: autologin.equalsIgnoreCase(YES) ? true : false;
			boolean bUseAutoLogin = autologin == null ? false : true;
			Configuration connectionConfig = new Configuration(prefix, userName, domain, password,
					bUseAutoLogin, value);

			ProvisionManager provisionManager = ProvisionManager.getInstance(getApplicationContext());
			// A missing pin is sent as an empty string; the notify argument is false in silent
			// mode.
			ProvisionStatus status = provisionManager.doProvision(profileId,
					pin == null ? "" : pin, "", bTest, connectionConfig, !mSilentActivation, ActivationMode.URL_DRIVEN);

			// Busy ends the service with FAILED in normal mode, but in silent mode it reports
			// PROVISION_BUSY and leaves the service running. Any status not listed sends nothing
			// and keeps the service alive for onProvisionCallback.
			if (status == ProvisionStatus.STATUS_BUSY
					&& !mSilentActivation) {
				bStopService = true;
				notifyProvisionResult(PROVISION_RESULT_FAILED);
			} else if (status == ProvisionStatus.STATUS_BUSY) {
				notifyProvisionResult(PROVISION_RESULT_PROVISION_BUSY);
			} else if (status == ProvisionStatus.STATUS_INVALID_PROFILE) {
				bStopService = true;
				notifyProvisionResult(PROVISION_RESULT_INVALID_PROFILE);
			} else if (status == ProvisionStatus.STATUS_NOT_POSSIBLE) {
				bStopService = true;
				notifyProvisionResult(PROVISION_RESULT_NO_INTERNET);
			} else if (status == ProvisionStatus.STATUS_PROVISION_SUCCESSFUL) {
				notifyProvisionResult(PROVISION_RESULT_SUCCESS);
				bStopService = true;
			}

		} else {
			bStopService = true;
		}

		if (bStopService) {
			stopSelf();
		}
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent event) {

		// Locks on the service instance so concurrent callbacks map and report one at a time.
		synchronized (this) {
			ProvisionOperationState state = event.getOperationState();
			ProvisionResult res = event.getResult();

			Log.i(TAG, "state:", state, "result:", res);

			// Only PROVISION_COMPLETED is reported; other states are only logged, and the service
			// keeps waiting.
			if (state == ProvisionOperationState.PROVISION_COMPLETED) {
				int result = PROVISION_RESULT_FAILED;
				switch (res) {
				case SUCCESS:
					result = PROVISION_RESULT_SUCCESS;
					break;
				case INCOMPATIBLE_AUTO_CONNECT:
					result = PROVISION_RESULT_INCOMPATIBLE_AUTOLOGIN;
					break;
				case INCOMPATIBLE_DOMAIN:
					result = PROVISION_RESULT_INCOMPATIBLE_DOMAIN;
					break;
				case INCOMPATIBLE_PASSWORD:
				case INCOMPATIBLE_USERNAME:
					result = PROVISION_RESULT_INCOMPATIBLE_USERNAME_PASSWORD;
					break;
				case INCOMPATIBLE_PREFIX:
					result = PROVISION_RESULT_INCOMPATIBLE_PREFIX;
					break;
				case INTERNAL_ERROR:
					result = PROVISION_RESULT_INTERNAL_ERROR;
					break;
				// INVALID_PIN and INVALID_PROFILE_MODE both report PROFILE_NOT_FOUND (33), while
				// INVALID_PROFILEID reports INVALID_PROFILE (10).
				case INVALID_PIN:
					result = PROVISION_RESULT_PROFILE_NOT_FOUND;
					break;
				case INVALID_PROFILEID:
					result = PROVISION_RESULT_INVALID_PROFILE;
					break;
				case INVALID_PROFILE_MODE:
					result = PROVISION_RESULT_PROFILE_NOT_FOUND;
					break;
				case SERVER_ERROR:
					result = PROVISION_RESULT_SERVER_ERROR;
					break;
				case ACTIVATION_ERROR:
					result = PROVISION_RESULT_ACTIVATION_ERROR;
					break;
				case NO_INTERNET_CONNECTION:
					result = PROVISION_RESULT_NO_INTERNET;
					break;
				// Any result not listed reports FAILED (1).
				default:
					result = PROVISION_RESULT_FAILED;
					break;
				}

				notifyProvisionResult(result);
				stopSelf();
			}
		}
	}
}
