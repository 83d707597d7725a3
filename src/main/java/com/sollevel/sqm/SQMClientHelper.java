/*
 * Builds an XML client record describing the app, device, locale, profile and network directories,
 * and uploads it to the configured SQM client URL when a connection reaches CONNECTED or a
 * client-ID broadcast arrives. sendClientRecord fills the record, applies the SQM filters and
 * compares the formatted string with the copy saved on disk, posting it only when the two differ.
 * On HTTP 200 the callback posts a message to the instance handler, which saves the same string to
 * disk. mAtomicState acts as an in-flight flag: while it equals 1, new sends are skipped until the
 * write finishes or the retries run out.
 */
package com.sollevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.R;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DirectoryXml;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqmfilters.SQMFilters;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SQMClientHelper {

	private final String TAG = "OM.SQMClientHelper";

	private static String WRITE = "write";

	/**
	 * Bundle key under which the callback stores WRITE; the handler writes to disk only when this
	 * key holds that value.
	 */
	private static String WRITEREC = "writeRec";

	public static Handler mHandler;

	private Handler mInstanceHandler;

	private Context mContext;

	private SQMClientRecord mSqmClientRecord = new SQMClientRecord();

	private String mProductBuildDate = "";

	private String mLastUpdated = "";

	private ConnectivityEventListener mConnectivityEventListener;

	private String mSqmClientRecordStr;

	/**
	 * Value of mAtomicState meaning one upload is in flight; sendClientRecord returns early and
	 * the callback acts only while the counter equals it.
	 */
	private int SEND_CLIENT_RECORD_STATE = 1;

	/**
	 * Incremented just before each upload and decremented either after the successful disk write
	 * or once retries are exhausted.
	 */
	private AtomicInteger mAtomicState = new AtomicInteger();

	/**
	 * A failed upload is resent while the request's retry count is below this value.
	 */
	private final int RETRY_COUNT = 1;

	public SQMClientHelper(Context context) {
		mContext = context;

		// A Handler made this way uses the constructing thread's Looper, so the disk write runs on
		// that thread. mHandler is static and holds the most recently built instance's handler;
		// each instance posts its messages to its own handler.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {

				Bundle b = msg.getData();

				String writeRec = b.getString(WRITEREC);
				if (writeRec != null) {
					Object sqmRec = b.get(WRITEREC);
					if (sqmRec != null) {
						if (writeRec.equals(WRITE)) {
							SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(mContext);
							// Saves the string built by the last sendClientRecord, so the next
							// call compares its fresh record against exactly what was uploaded.
							sqmDataCollector.writeSQMRecord(mSqmClientRecord, mSqmClientRecordStr);
							// Clears the in-flight state, letting the next sendClientRecord
							// proceed.
							mAtomicState.getAndDecrement();
							Log.i(TAG, "Successfully wrote SQM client record");
						}
					}
				}
			}
		};

		// Kept per instance so this helper's callback posts to its own handler even after another
		// instance replaces the static mHandler.
		mInstanceHandler = mHandler;

		mConnectivityEventListener = new ConnectivityEventListener();
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityEventListener);
		registerClientIdIntent();
	}

	private String getClientIDTimestamp() {
		UserPref userPref = UserPref.getInstance(mContext);
		return userPref.getClientIDTimestamp();
	}

	private String getClientRecord(Context context) {

		// The timestamp is set again on every call, so a rebuild after resetClientIDTimestamp
		// carries the new value.
		mSqmClientRecord.setAttribute("timestamp", getClientIDTimestamp());
		return mSqmClientRecord.getFormattedRecord(context);
	}

	private String getCompanyID() {
		return Config.getInstance(mContext).getCompanyID();
	}

	private String getCurrentSystemLocale() {
		return Locale.getDefault().toString();
	}

	private String getDeviceInfo() {
		return DeviceInfo.getDescription();
	}

	/**
	 * Manufacturer and model are XML-escaped before insertion; other fields are inserted as they
	 * are.
	 */
	private String getHostDeviceType() {
		return String.format("<manufacturer>%s</manufacturer><model>%s</model>",
				StringUtil.XmlEscape(Build.MANUFACTURER), StringUtil.XmlEscape(Build.MODEL));
	}

	private String getInstallId() {
		return DeviceInfo.getSecuredDeviceId(mContext);
	}

	private String getNetworkDirectoryDetails() {
		StringBuilder directoryLists = new StringBuilder(500);
		// One networkDirectory element per configured directory; an empty list yields an empty
		// string.
		for (DirectoryXml dir : Config.getInstance(mContext).getDirectoryXmlList()) {
			String directoryTemplate = "<networkDirectory>"
					+ "<id>%s</id>"
					+ "<version>%s</version>"
					+ "</networkDirectory>";
			directoryLists.append(String.format(directoryTemplate, dir.getId(), dir.getVersion()));
		}
		return directoryLists.toString();
	}

	private String getOSName() {
		return "Android";
	}

	private String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	private String getPackageVersion(Context context) {
		// Returned when the package manager cannot find this package.
		String verName = "unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	private String getProductBuildDate(Context context) {
		InputStream buildFile = null;
		if (context != null) {
			buildFile = context.getResources().openRawResource(R.raw.build);
		}
		String line = "";
		if (buildFile != null) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(buildFile));
				// Only the first line of the raw build resource is kept; if reading throws, the
				// empty initial value is returned.
				line = reader.readLine();
				reader.close();
				buildFile.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, " build.txt file not found");
		}

		return line;
	}

	/*
	 * sample of the expected output below
	 * 
	 * <components>
	 * 
	 * <component> <id>" + «filename».APK" + "</id> <version>" + «version number of apk» + "</version> <lastUpdated>" +
	 * «build date for the apk» + "</lastUpdated> </component> </components>
	 */

	private String getProductComponents(String packageVersion, String buildDate) {
		// The id is built before formatting, so only version and build date remain as
		// placeholders; e.g. entity name "App", version "2.1" and date "d" give
		// <id>App.apk</id><version>2.1</version><lastUpdated>d</lastUpdated>.
		String componentsTemplate = "<components>"
				+ "<component>"
				+ "<id>" + String.format("%s.apk", mContext.getString(R.string.entity_name)) + "</id>"
				+ "<version>%s</version>"
				+ "<lastUpdated>%s</lastUpdated>" + "</component>" + "</components>";
		return (String.format(componentsTemplate, packageVersion, buildDate));
	}

	private String getProductInfo(String packageVersion, String buildDate) {
		String productTemplate = "<id>%s</id>"
				+ "<version>%s</version>"
				+ "<lastUpdated>%s</lastUpdated>";
		return String.format(productTemplate, mContext.getString(R.string.entity_name), packageVersion, buildDate);
	}

	private void handleConnectionEvent(OMConnectionProgressEvent progressEvent) {
		if (progressEvent.getStatus() == EnumConnectionStatus.CONNECTED) {
			sendClientRecord();
		}
	}

	private void prepareClientRecord(Context context) {
		String clientId = ApplicationPrefs.getInstance(context).getClientID();
		mSqmClientRecord.setAttribute("clientId", clientId);
		mSqmClientRecord.setAttribute("companyId", getCompanyID());
		mSqmClientRecord.setAttribute("installid", getInstallId());
		mSqmClientRecord.setAttribute("locale", getCurrentSystemLocale());
		mSqmClientRecord.setAttribute("os", getOSName());
		mSqmClientRecord.setAttribute("osVersion", getOSVersion());

		String packageVersion = getPackageVersion(context);
		mProductBuildDate = getProductBuildDate(context);
		mLastUpdated = ApplicationPrefs.getInstance(context).getLastProfileUpdate();
		Log.i(TAG, "Last updated profile " + mLastUpdated);
		// With no stored profile update time, the product build date is used as the profile's
		// lastUpdated.
		if (mLastUpdated.equals("")) {
			mLastUpdated = mProductBuildDate;
		}

		mSqmClientRecord.setAttribute("product", getProductInfo(packageVersion, mProductBuildDate));
		mSqmClientRecord.setAttribute("productcomponents", getProductComponents(packageVersion, mProductBuildDate));

		String id = Config.getInstance(mContext).getProfileID();
		String version = Config.getInstance(mContext).getProfileVersion();
		mSqmClientRecord.setAttribute("profiles", getAllProfiles(mLastUpdated, id, version));
		mSqmClientRecord.setAttribute("networkDirectories", getNetworkDirectoryDetails());
		mSqmClientRecord.setAttribute("hostDevice", getHostDeviceType());
	}

	private void registerClientIdIntent() {
		Log.i(TAG, "registering for client id intent");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.iPass.OpenMobile.ClientIDReceived");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// A changed client ID triggers a rebuild and, if the record differs, a new upload.
				if (action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
					Log.i(TAG, "Creating SQMClientRecord due to change in clientId");
					sendClientRecord(); // create new SQMClientRecord
				}
			}
		}
	};

	/**
	 * Example: id "" with version "3" and lastUpdated "d" gives
	 * <profile><version>3</version><lastUpdated>d</lastUpdated></profile>, since the id element is
	 * added only when non-empty.
	 */
	String getAllProfiles(String lastUpdated, String id, String version) {
		String profileTemplate = "<profile>";
		if (!StringUtil.isNullOrEmpty(id)) {
			profileTemplate += "<id>" + id + "</id>";
		}
		profileTemplate += "<version>" + version + "</version><lastUpdated>" + lastUpdated + "</lastUpdated></profile>";
		return profileTemplate;
	}

	public synchronized void sendClientRecord() {
		// Returns early while an upload is in flight.
		if (mAtomicState.get() == SEND_CLIENT_RECORD_STATE) {
			Log.i(TAG, "already processing a record");
			return;
		}
		prepareClientRecord(mContext);
		mSqmClientRecord.setRecType("client");
		// Checked after the record type is set, so the filters see the "client" type.
		if (SQMFilters.getInstance(mContext).isRecordingDisabled(mSqmClientRecord)) {
			Log.i(TAG, "SQMFilters has turned off recording of " + mSqmClientRecord.getRecType());
			return;
		}
		// Records with client ID "00000" are never compared, uploaded or saved.
		if (!ApplicationPrefs.getInstance(mContext).getClientID().equals("00000")) {
			// Filtering precedes formatting, so the compared and uploaded string reflects the
			// filtered attributes.
			SQMFilters.getInstance(mContext).applyFilter(mSqmClientRecord);
			mSqmClientRecordStr = getClientRecord(mContext);

			SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(mContext);
			boolean fileExists = sqmDataCollector.fileExistInDisk(mSqmClientRecord);
			String oldSQMClientRecord = "";
			// With no saved file the comparison is against "", so any non-empty record counts as
			// changed.
			if (fileExists) {
				oldSQMClientRecord = sqmDataCollector.readFromDisk(mSqmClientRecord);
			} else {
				oldSQMClientRecord = "";
			}
			if (!mSqmClientRecordStr.equals(oldSQMClientRecord)) {
				Log.i(TAG, "Creating new client record");
				// Only an existing but different record resets the timestamp; a first record keeps
				// the stored one.
				if (fileExists) {
					// reset the Timestamp saved in preferences
					// since a new record has to be created
					UserPref.getInstance(mContext).resetClientIDTimestamp();
				}
				// Rebuilt so the uploaded string carries the timestamp after any reset at the step
				// above.
				mSqmClientRecordStr = getClientRecord(mContext);
				String sqmClientUrl = Config.getInstance(mContext).getSqmClientUrl();
				if (sqmClientUrl != null) {
					// Raised before sending so a concurrent trigger sees 1 and skips.
					mAtomicState.getAndIncrement();

					OMHttpClientHelper httpClientHelper = new OMHttpClientHelper("ExampleSQM");
					httpClientHelper.getHttpClient().setContentType("text/xml");
					httpClientHelper.sendHttpRequest(sqmClientUrl, 1, mSqmClientRecordStr);
				} else {
					Log.e(TAG, "SQM client URL is null");
				}
				Log.i(1, TAG, Util.addEncDelimiter(mSqmClientRecordStr));
			} else {
				Log.i(TAG, "Client record unchanged");
			}
		}
	}

	private class OMHttpClientHelper implements HttpCallBack {

		OMHttpClient mHttpClient = null;

		public OMHttpClientHelper(String clientName) {
			mHttpClient = new OMHttpClient(this, clientName);
		}

		public OMHttpClient getHttpClient() {
			return mHttpClient;
		}

		/**
		 * Call back for the OM HTTP client request.
		 * 
		 * @param userRequest
		 *            the request object
		 */
		@Override
		public void httpInterfaceCallback(UserRequest userRequest) {
			// Locks this helper object, a separate monitor from the one sendClientRecord holds on
			// SQMClientHelper.
			synchronized (this) {
				// Responses are handled only while exactly one upload is marked in flight.
				if (mAtomicState.get() == SEND_CLIENT_RECORD_STATE) {
					if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString(WRITEREC, WRITE);
						msg.setData(b);
						// The disk write and counter decrement run on the handler's thread, so the
						// in-flight state stays set until the record is saved.
						mInstanceHandler.sendMessage(msg);
					} else {
						Log.e(TAG, String.format("Failed to upload SQM client record: HTTP status=%d", mHttpClient
								.getStatusCode()));

						final String responseData = mHttpClient.getResponseData();
						if (responseData != null) {
							Log.e(TAG, responseData);
						}

						if (userRequest.getRetryCount() < RETRY_COUNT) {
							Log.i(TAG, "Retrying...");
							userRequest.incrementRetryCount();
							// Resends the same request object, with its retry count increased.
							mHttpClient.sendHttpRequest(userRequest);
						} else {
							// Retries exhausted: the state is cleared without saving, so the next
							// trigger still sees a difference from disk and uploads again.
							mAtomicState.getAndDecrement();
						}
					}
				}
			}
		}

		/**
		 * Sends the HTTP request. The response is returned asynchronously via httpInterfaceCallback.
		 */
		public void sendHttpRequest(String url, int method, String request) {
			mHttpClient.sendHttpRequest(url, method, request);
		}
	}

	/**
	 * Forwards connection progress events to handleConnectionEvent, which sends only on CONNECTED.
	 */
	private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent> {
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			handleConnectionEvent(event);
		}
	}
}
