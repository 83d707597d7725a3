package com.sollevel.auth.gc.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.states.CaptchaPollingState;
import com.sollevel.auth.gis.util.GCMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

/**
 * Captcha polling state
 */
public class GCCaptchaPollingState extends CaptchaPollingState {

	protected int mCaptchaRetryCount;
	/**
	 * Failures with captcha code 100 are tolerated up to this count. The 16th such failure ends
	 * polling.
	 */
	protected static final int MAX_CAPTCHA_RETRY = 15;

	// Captcha response codes
	
	protected final int CAPTCHA_SUCCESS_CODE = 50;
	protected final int CAPTCHA_FAILURE_CODE = 100;
	
    protected String mNextURL;

	public GCCaptchaPollingState(StateMachine sm) {
		super("GCCaptchaPollingState: ", sm);
	}

	/**
	 * Discriminates between different GC tag values: posts a success event
	 * with the message, posts a success event without it, fails, or keeps
	 * polling.
	 * 
	 * @param gcMessage
	 */
	private void processGCInfo(GCMessage gcMessage) {
		Log.i(TAG, CLASS_NAME, gcMessage.toString());

		// add the accumulator based on whatever was parsed from the GC link
		// polling response
		addLeafAccumulator(new OMLeafAccumulator("GISMessage", gcMessage
				.toString()));

		boolean isSuccess = false;
		boolean continuePolling = true;

		int messageType = gcMessage.getMessageType();
		int replyCode = gcMessage.getResponseCode();
		int captiveMessageType = gcMessage.getCaptchaMessageType();
		int captiveReplyCode = gcMessage.getCaptchaResponseCode();

		// Main-tag type 140 with code 50 or 100 ends polling and forwards the message. Code 100 is
		// treated the same as 50 here.
		if ((messageType == 140)
				&& ((replyCode == CAPTCHA_SUCCESS_CODE) || (replyCode == CAPTCHA_FAILURE_CODE))) {
			isSuccess = true;

			/* Keep the login results URL when present */
			if (gcMessage.getLoginResultsURL() != null) {
				mNextURL = gcMessage.getLoginResultsURL();
			}
		} else if (captiveMessageType == 140) {
			// Only the captcha tags reach this branch. Code 50 moves on to authentication polling
			// without a message.
			if (captiveReplyCode == CAPTCHA_SUCCESS_CODE) {
				// Done with captcha polling, proceed to
				// authentication polling state
				Log.logDiagInfoEx(TAG, CLASS_NAME,	"Captcha validation successful, will proceed with authentication polling.");

				continuePolling = false;
			} else if (captiveReplyCode == CAPTCHA_FAILURE_CODE) {
				// Captcha 'failed' with response code 100 - re-try captcha
				// polling
				mCaptchaRetryCount++;

				Log.logDiagInfoEx(TAG, CLASS_NAME,
						"Captcha Failed. Retry Count = " + mCaptchaRetryCount);

				// Captcha 'failed' more than 15 times with code 100, notify
				// failure and exit polling state
				if (mCaptchaRetryCount > MAX_CAPTCHA_RETRY) {
					Log.logDiagInfoEx(TAG,
							"Max number of captcha attempts exceeded");

					notifyCaptchaFailure(GisAuthNotification.GIS_CAPTCHA_FAILED_MAX_RETRIES);
					return;
				}
			} else if (captiveReplyCode == 102) {
				// Captcha failed with response code 102, notify failure
				Log.e(TAG, CLASS_NAME, String.format("Capthca failed with response code: %d", captiveReplyCode));
				notifyCaptchaFailure(GisAuthNotification.GIS_AUTHENICATION_TIMEOUT);
				return;
			} else if (captiveReplyCode == 255) {
				// Captcha failed with response code 255, notify failure
				Log.e(TAG, CLASS_NAME, String.format("Capthca failed with response code: %d", captiveReplyCode));
				notifyCaptchaFailure(17255);
				return;
			} else {
				// Unrecognised captcha codes keep polling.
				Log.i(TAG, CLASS_NAME, String.format("captcha polling: got captchaResponseCode=%d", captiveReplyCode));
			}
		} else {
			Log.i(TAG, CLASS_NAME, String.format("captcha polling: got captchaMessageType=%d captchaResponseCode=%d", 
				captiveMessageType, captiveReplyCode));
		}

		/* Everything but the first case waits before going on */
		if (!isSuccess) {
			// Runs on every path except the first, including captcha success, so the delay is also
			// applied before that success event.
			handleDelay(gcMessage.getDelay(), 4);
			
			// A login results URL replaces the current poll URL. Otherwise the previous URL is
			// reused.
			if (gcMessage.getLoginResultsURL() != null) {
				mNextURL = gcMessage.getLoginResultsURL();
			}
		}

		if (isSuccess) {

			// Captcha has been completed, post success with the message
			GCCaptchaSuccessEvt captchaSuccessEvt = new GCCaptchaSuccessEvt(mNextURL);
			// mNextURL can still be the poll URL set on entry if no login results URL was seen.
			captchaSuccessEvt.setAccumulator(mAccumulator);
			captchaSuccessEvt.setGISMessage(gcMessage);

			postEvent(captchaSuccessEvt);

		} else if (!continuePolling) {
			// Captcha validation succeeded, proceed with authentication polling

			StateMachineEvent reAuthSuccessEvt = new GCCaptchaSuccessEvt(
					mNextURL);
			// No message is attached, so GCAuthPollState polls mNextURL instead of processing one.
			reAuthSuccessEvt.setAccumulator(mAccumulator);

			postEvent(reAuthSuccessEvt);
		} else {
			continuePolling(mNextURL);
		}
	}

	@Override
	protected void continuePolling(String url) {
		super.continuePolling(url);
	}

	/**
	 * Captcha polling endpoint
	 */
	@Override
	public void onEnter() {

		// Set before the base entry runs. It keeps its previous value when the payload is of
		// another type.
		if (getPayload() != null && getPayload() instanceof CaptchaPollPayload) {
			mNextURL = ((CaptchaPollPayload) getPayload()).getPollURL();
		}

		super.onEnter();
		// The retry count is reset on every entry, so the 15-failure limit applies per visit.
		mPeriodicAmIOn = true;
		mCaptchaRetryCount = 0;
	}

	/**
	 * Handle state machine timeout
	 */
	@Override
	public void onTimeout() {
		super.onTimeout();
		Log.i(TAG, CLASS_NAME, "Captcha timeout");

		// A timeout ends with captcha failure 20002 rather than an authentication failure.
		notifyCaptchaFailure(20002);
	}

	@Override
	protected void processHttpResponse(HttpResponse response) {
		String responseBody = response.getResponseBody();

		// Output a filtered response body
		Log.i(TAG, CLASS_NAME, "AP/Gateway response: ", Util.getLogFilteredString(responseBody, 1));

		GisUtil gis = new GisUtil(TAG);
		GCMessage gcInfo = gis.getGCInfo(responseBody);
		if (gcInfo == null) {
			mCurrentRedirectCount++;

			// Responses without GC tags count as redirects. Once the count passes 6, polling fails
			// with 17502.
			if (mCurrentRedirectCount > 6) {
				// In case the max redirection limit is reached, notify
				// captcha failure
				Log.logDiagInfo(TAG, CLASS_NAME, "GIS failure, redirect count exceeded while polling for Captcha result!!!");
				notifyCaptchaFailure(17502);
				return;
			}

			Log.i(TAG, CLASS_NAME, "GIS/Captcha lookup tags not found, looking for redirect URL");

			// No known GIS tags found - could be a redirect
			String url = gis.getRedirectURL(response);
			// A redirect URL becomes the next poll target. Having no URL at all is treated as a
			// protocol error.
			if (!StringUtil.isNullOrEmpty(url)) {
				mNextURL = url;
				continuePolling(url);
				
				return;
			}

			Log.logDiagInfoEx(TAG, CLASS_NAME, "Protocol error, no redirect or metarefresh URL found");
			notifyCaptchaFailure(17302);
		} else {
			processGCInfo(gcInfo);
		}
	}
}
