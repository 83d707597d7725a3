package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Builds the auth check diag record, appends it to the on-disk SQM file and later uploads all
 * saved records in one request.
 */
class SQMAuthCheckHelper {
	private static String TAG = "OM.SQMAuthCheckHelper";

	private static SQMAuthCheckHelper mSQMAuthCheckHelper = null;

	private Context mContext;

	private SQMAuthCheckRecord mSQMAuthCheckRecord = new SQMAuthCheckRecord();

	public SQMAuthCheckHelper(Context context) {
		mContext = context;
	}

	/**
	 * Safely closes the specified reader. Logs IOException exceptions, if any.
	 * 
	 * @param reader
	 *            the reader to close.
	 */
	private void close(FileReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * Returns one shared instance; the context passed on the first call is kept and later contexts
	 * are ignored.
	 */
	public static SQMAuthCheckHelper getInstance(Context context) {
		if (mSQMAuthCheckHelper == null) {
			mSQMAuthCheckHelper = new SQMAuthCheckHelper(context);
		}

		return mSQMAuthCheckHelper;
	}

	/**
	 * Set the attribute value for the SQM AuthCheck record.
	 * 
	 * @param attribute
	 *            attribute name
	 * @param value
	 *            attribute value
	 */
	private void setAttribute(String attribute, String value) {
		mSQMAuthCheckRecord.setAttribute(attribute, value);
	}

	/**
	 * This method creates a SQM auth check diag record.
	 * 
	 * The auth check result stored in UserPref becomes the payload of the record. The profile id and version, client
	 * id, session id and NAI are set as extAttr1, extAttr2, extAttr3 and extAttr4. Once the record is constructed, we
	 * write the record to the SQM data collector. Nothing is written when neither the auth check result nor the NAI
	 * has changed since the last record.
	 */
	public void createAuthCheckRecord() {
		// Writes only after getInstance has created the shared instance; a helper built through
		// the constructor alone writes nothing until then.
		if (mSQMAuthCheckHelper != null) {
			try {
				String nai;
				UserPref userPref = UserPref.getInstance(mContext);

				if (userPref.areCredentialsSaved()) {
					nai = AccountUtil.getFormattedNai(mContext);
				} else {
					// user hasn't created an account yet
					nai = AccountUtil.getUnverifiedNai(mContext);
				}
				String authCheckResult = userPref.getAuthCheckResult();
				// A record is written when either the auth check result or the NAI differs from
				// the last written values.
				if (userPref.getPreviousAuthCheck().equals(authCheckResult)
						&& userPref.getPreviousNAIForAuthCheck().equals(nai)) {

					return; // nothing has changed, don't write to sqm record
				}

				String clientId = ApplicationPrefs.getInstance(mContext).getClientID();

				Config config = Config.getInstance(mContext);
				// Example: profile id " 123 " and version "4" give "123.V4".
				String profileId = config.getProfileID().trim() + ".V" + config.getProfileVersion().trim();
				String sessionId = ConnectionManagerSM.getInstance(mContext).getCurrentSessionId();

				// set the extra attributes
				setAttribute(SQMAuthCheckRecord.EXTRA_ATT_1, profileId);
				setAttribute(SQMAuthCheckRecord.EXTRA_ATT_2, clientId);
				setAttribute(SQMAuthCheckRecord.EXTRA_ATT_3, sessionId);
				setAttribute(SQMAuthCheckRecord.EXTRA_ATT_4, nai);

				mSQMAuthCheckRecord.setPayload(authCheckResult);

				SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(mContext);
				mSQMAuthCheckRecord.setRecType(SQMAuthCheckRecord.DIAG);
				sqmDataCollector.writeSQMRecord(mSQMAuthCheckRecord);

				// The previous values are stored only after the write returns, so if any earlier
				// step throws, the next call tries again.
				userPref.setPreviousAuthCheck(authCheckResult); // set the most recent
				// auth check result
				userPref.setPreviousNAIForAuthCheck(nai); // set the most recent nai value
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Sends diag records that have been saved to disk so far.
	 */
	public void sendAuthCheckRecord() {
		// check to see if there are records to send
		File sqmFile = new File(mSQMAuthCheckRecord.getFileName(mContext));
		File sqmSendFile = new File(mSQMAuthCheckRecord.getSendFileName(mContext));

		// move the saved records to the send file, unless a send file is already waiting
		synchronized (this) {
			try {
				if (!sqmSendFile.exists()) {
					if (sqmFile.exists()) {
						sqmFile.renameTo(sqmSendFile);
					} else {
						// no data to upload
						return;
					}
				}
			} catch (SecurityException e) {
				Log.e(TAG, String.format("sendSQMRecords: rename failed %s", e.getMessage()));
				return;
			}
		}

		// File.length() is also 0 when no send file exists, so that case is deleted and returns
		// here as well. Limit is 350000 bytes.
		long sqmSendFileSize = sqmSendFile.length();
		if (sqmSendFileSize > 350000L || sqmSendFileSize == 0) {
			// too large or empty: delete the records instead of sending them
			sqmSendFile.delete();
			Log.e(TAG, "SQM file is too large, ignoring sendAuthCheckRecord() and deleting existing contents");
			return;
		}
		StringBuffer sendData = new StringBuffer((int) sqmSendFile.length() + 100);
		FileReader reader = null;
		sendData.append(mSQMAuthCheckRecord.getXMLHeader());
		try {
			reader = new FileReader(sqmSendFile);
			char[] buffer = new char[1024];
			// Reads 1024 chars at a time and appends each chunk until read reports end of file.
			for (int len = 0; ((len = reader.read(buffer)) > 0); sendData.append(buffer, 0, len))
				;
			// add footer
			sendData.append(mSQMAuthCheckRecord.getXMLFooter());

			// With no URL configured, the send file stays on disk and is picked up by a later
			// call.
			String sqmConnectionQualityUrl = Config.getInstance(mContext).getSqmConnectionQualityUrl();
			if (!StringUtil.isNullOrEmpty(sqmConnectionQualityUrl)) {
				Log.d(TAG, "Sending Auth Check  records");
				OMHttpClientHelper httpClientHelper = new OMHttpClientHelper("ExampleSQM");
				httpClientHelper.getHttpClient().setContentType("text/xml");
				// The reply arrives in httpInterfaceCallback; the send file is deleted only there,
				// on HTTP 200.
				httpClientHelper.sendHttpRequest(sqmConnectionQualityUrl, 1, sendData.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
		} finally {
			close(reader);
		}
	}

	/** Inner class to send the auth check data records to the SQM server */
	private class OMHttpClientHelper implements HttpCallBack {

		OMHttpClient mHttpClient = null;

		public OMHttpClientHelper(String clientName) {
			mHttpClient = new OMHttpClient(this, clientName);
		}

		public OMHttpClient getHttpClient() {
			return this.mHttpClient;
		}

		/**
		 * Call back for the OM HTTP client request.
		 * 
		 * @param userRequest
		 *            the request object
		 */
		@Override
		public void httpInterfaceCallback(UserRequest userRequest) {
			// On any other status the send file is kept, so the next sendAuthCheckRecord resends
			// it before taking newer records.
			if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
				try {
					File sentFile = new File(mSQMAuthCheckRecord.getSendFileName(mContext));
					if (!sentFile.delete()) {
						Log.e(TAG, String.format("Unable to delete %s", mSQMAuthCheckRecord.getSendFileName(mContext)));
					}
				} catch (SecurityException e) {
					Log.e(TAG, String.format("SecurityException %s", e.getMessage()));
				}

				Log.i(TAG, "Successfully sent auth check records");
			} else {
				Log.e(TAG, String.format("Failed to upload SQM auth check records: HTTP status=%d", mHttpClient
						.getStatusCode()));

				final String responseData = mHttpClient.getResponseData();
				if (responseData != null) {
					Log.e(TAG, responseData);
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
}
