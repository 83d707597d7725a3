/*
 * Polls the captcha results URL and interprets each gateway reply. A reply that parses as a
 * CGMessage is handled by message type and response code: it can post a success event, poll again,
 * or report a failure code. A reply without one is treated as a redirect to follow, up to six
 * times. Retry limit and results URL come from the poll payload in startPolling.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.cg.payload.CGCaptchaPollPayload;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.states.CaptchaPollingState;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

public class CGCaptchaPollingState extends CaptchaPollingState {

	/**
	 * Counts replies with message type 201 and response code 50 for this state instance. The
	 * fourth such reply fails instead of posting success.
	 */
	int mFailedGatewayRetryCount;
	int mRetryLimit;
	String mLoginResultsURL;

	public CGCaptchaPollingState(StateMachine owner) {
		super("CGCaptchaPollingState: ", owner);
		mFailedGatewayRetryCount = 0;

	}

	@Override
	public void onTimeout() {
		// Code 20002 is the same code used when the poll count reaches 60, so both are reported as
		// Timeout.
		super.onTimeout();

		Log.i(TAG, CLASS_NAME, "Timeout during captcha polling state");
		notifyCaptchaFailure(20002); 
	}
	
	void processCaptchaInfo(CGMessage cgMessage) {
		Log.logDiagInfoEx(TAG, CLASS_NAME, "processCaptchaInfo: "+ cgMessage.toString());
		// The raw message is recorded before any branching, so it is logged even for replies that
		// are not handled.
		super.addLeafAccumulator(new OMLeafAccumulator("GISMessage", cgMessage.toString()));
		int messageType = cgMessage.getMessageType();
		int responseCode = cgMessage.getResponseCode();
		int errorCode;
		StateMachineEvent event;

		// Only message type 201 is interpreted. Every other type fails with 20001.
		switch (messageType) {
		case 201: {
			switch (responseCode) {
			case 50:
				++mFailedGatewayRetryCount;

				if (mFailedGatewayRetryCount <= 3) {
					event = new CaptchaSuccessEvt();
					event.setAccumulator(mAccumulator);
					super.postEvent(event);
				} else {
					errorCode = 20001;
					Log.logDiagInfoEx(TAG, CLASS_NAME, "Exceeded captcha redirects");
					super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage", "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
					notifyCaptchaFailure(errorCode);
				}
				break;
			case 102:
				errorCode = GisAuthNotification.GIS_AUTHENICATION_TIMEOUT;
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");
				notifyCaptchaFailure(errorCode);
				break;
			case 105:
				errorCode = GisAuthNotification.GIS_SERVER_DISABLED;
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: Server Disabled response code (105)");
				notifyCaptchaFailure(errorCode);
				break;
			case 201:
				// The gateway's delay is handled before the reply is checked against the retry
				// limit and poll count.
				handleDelay(cgMessage.getDelay(), 4);
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Authentication: Pending");
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Retry Count = " + cgMessage.getPreLoginRetryCount());
				// Example: with a retry limit of 3 from the payload, a gateway retry count of 3
				// fails with GIS_CAPTCHA_FAILED_MAX_RETRIES. A limit of 0 fails on the first
				// pending reply.
				if(cgMessage.getPreLoginRetryCount() >= mRetryLimit) {
					Log.logDiagInfoEx(TAG, CLASS_NAME, "Exceeded captcha max retry limit");
					if(super.getCaptchaPollCount() == 1)
						Log.logDiagInfoEx(TAG, CLASS_NAME,	"gateway has rejected the login attempt");
					errorCode = GisAuthNotification.GIS_CAPTCHA_FAILED_MAX_RETRIES;
					super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage", "Exceeded captcha max retry limit"));
					notifyCaptchaFailure(errorCode);
				} else if(super.getCaptchaPollCount() < 60) {
					if(super.getCaptchaPollCount() != 0)
						super.continuePolling(mLoginResultsURL);
				} else {
					Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha timed-out");
					errorCode = 20002;
					super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage", "Captcha timed-out"));
					notifyCaptchaFailure(errorCode);
				}
				break;
			case 100:
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha!!! Login Failed");
				errorCode = 20001;
				notifyCaptchaFailure(errorCode);
				break;
			default:
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: unhandled reponseCode", responseCode);
				errorCode = 20001;
				notifyCaptchaFailure(errorCode);
			}
			break;
		}
		default:
			Log.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: unhandled messageType= ", messageType, " reponseCode=", responseCode);
			errorCode = 20001;
			notifyCaptchaFailure(errorCode);
			break;
		}
	}


	/**
	 * A reply with no CG info is treated as a redirect. mCurrentRedirectCount is incremented
	 * before the comparison, so six redirects are followed and the seventh fails with 17502.
	 */
	protected void processHttpResponse(HttpResponse httpResponse) {
		String html = httpResponse.getResponseBody();

		Log.i(TAG, CLASS_NAME, "AP/Gateway response: ", Util.getLogFilteredString(html, 1));

		GisUtil gisUtil = new GisUtil(TAG);
		CGMessage cgInfo = gisUtil.getCGInfo(html);

		if(cgInfo != null)
			processCaptchaInfo(cgInfo);
		else {
			// if mCurrentRedirectCount exceeds max redirect count then fail the authentication process!!!
			if(++mCurrentRedirectCount <= 6) {
				Log.i(TAG, CLASS_NAME, "Captcha tags not found, looking for redirect/metarefresh URL");

				// A missing or empty redirect or meta-refresh URL ends polling with 17302.
				String redirectURL = gisUtil.getRedirectURL(httpResponse);
				if(!StringUtil.isNullOrEmpty(redirectURL))
					super.continuePolling(redirectURL);
				else {	
					Log.i(TAG, CLASS_NAME, "Protocol error, no redirect or metarefresh URL found");
					notifyCaptchaFailure(17302);
				}
			} else {
				Log.logDiagInfo(TAG, CLASS_NAME,  "GIS failure, redirect count exceeded while polling for Captcha result!!!");
				notifyCaptchaFailure(17502);
			}
		}
	}

	@Override
	protected void startPolling(CaptchaPollPayload payload) {
		CGCaptchaPollPayload cgPayload = (CGCaptchaPollPayload) payload;		
		// These fields are set before super.startPolling so they are in place when replies reach
		// processCaptchaInfo. The cast requires a CGCaptchaPollPayload.
		mRetryLimit = cgPayload.getPreLoginRetryLimit();
		mLoginResultsURL = cgPayload.getPreLoginResultsURL();
		super.startPolling(payload);
	}
}
