/*
 * Signs a user in to a GIS gateway and reports the outcome as an event to the parent state
 * machine. onEnter resets the per-attempt state and calls startAuthentication, which POSTs the
 * credentials; the HTTP callbacks pass response bodies to processHttpResponse, then
 * processGISInfo, then processAuthResponse. That chain can end in success, one quick retry, a poll
 * of a results URL, a redirect, or a failure. Once the credentials have been posted,
 * handleAuthFailure only stores the error code, and onTimeout reports it later. mIsStateExited
 * stops the poll loops after exit or timeout.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.flt2.payload.AuthenticationPayload;
import com.sollevel.auth.gc.payload.GCAuthPollPayload;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Constants;
import com.sollevel.util.SimpleStopWatch;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class AuthenticateState extends GISState {
	
	// polling url to for continue polling
	protected String mPollUrl;

	/**
	 * Set true when processAuthPending starts or resumes polling and cleared by reset().
	 */
	protected boolean mPolling;

	// Tracks number of redirects.
	private int mCurrentRedirectCount;

	// Flag to determine whether we will wait for timeout after auth error or exit immediately
	private boolean mShouldWaitForTimeoutIfAuthError = false;

	// Holds the Auth error to be sent after timeout. ErrorCode = -1 indicates no error.
	private int mAuthErrorCode = -1;

	/**
	 * Taken from the login payload and passed to every HTTP client, so polls and redirects use the
	 * same TLS protocols as the credential POST.
	 */
	private String[] mTlsProtocol;
	
	/**
	 * Set on exit and on timeout; the poll callbacks check it so they stop rescheduling themselves
	 * after the state is left.
	 */
	private boolean mIsStateExited;


	public AuthenticateState(StateMachine parent) {
		this("AuthenticateState: ", parent);
	}

	public AuthenticateState(String className, StateMachine parent) {
		super(className, parent);
	}

	/**
	 * Kept across retries within one entry into the state, and cleared only by reset() in onEnter.
	 */
	private AuthRetry mAuthRetry = new AuthRetry();

	/**
	 * Allows at most one automatic re-post of the credentials, and only when an
	 * invalid-credentials reply comes within 3 seconds of the post that the stopwatch timed.
	 */
	private class AuthRetry {
		SimpleStopWatch mStopWatch = new SimpleStopWatch();
		int mAuthFailureCount;
		static final int MAX_RETRY = 1;
		static final int MAX_AUTH_RETRY_TIME_INTERVAL = 3; // in seconds
		private boolean mRetryEnabled = true;

		/**
		 * Stops the stopwatch and counts the failure only while retry is enabled and no failure
		 * has been counted yet. Example: if reply 100 arrives 2 s after the post, the count
		 * becomes 1 and 2 <= 3, so the result is true. On a second 100 the count is 1, which is
		 * not below MAX_RETRY, so the result is false.
		 */
		boolean isRetryRequired() {
			boolean isRetryRequired = false;
			if(mRetryEnabled && mAuthFailureCount < MAX_RETRY) {
				mStopWatch.stop();
				// count this failure
				mAuthFailureCount++;
				if(mAuthFailureCount == 1) {
					long authTime = mStopWatch.getElapsedTimeSecs();
					if (authTime <= MAX_AUTH_RETRY_TIME_INTERVAL)
						isRetryRequired = true;
				}
			}
			return isRetryRequired;
		}

		/**
		 * After a failure has been counted this returns early, so the re-post made by a retry does
		 * not restart the timing.
		 */
		void onUserDataPosted(){
			if(mAuthFailureCount >= MAX_RETRY)
				return;
			mStopWatch.start();
		}

		/**
		 * A fresh stopwatch discards any timing still running from the previous attempt.
		 */
		public void reset() {
			mAuthFailureCount = 0;
			mStopWatch = null;
			mStopWatch = new SimpleStopWatch(); 
		}

		void setRetryEnabled(boolean retryEnabled) {
			mRetryEnabled = retryEnabled;
		}
	}

	/**
	 * Builds the form-encoded body fields Password, FNAME, button, OriginatingServer and UserName,
	 * and returns an empty body if the password or username is missing. The username is trimmed
	 * before it is encoded. The single-argument URLEncoder.encode uses the platform default
	 * charset.
	 */
	private String getPostData(String originatingServer, String userName, String password) {
		StringBuilder postDataBuffer = new StringBuilder();
		
		if(password == null || password.length() == 0) {
			Log.e(TAG, CLASS_NAME, "Password is empty!!");
			return postDataBuffer.toString();
		}
		
		if(userName == null || userName.length() == 0 ) {
			Log.e(TAG, CLASS_NAME, "Username is empty!!");
			return postDataBuffer.toString();
		}
		String userNameTrimmed = userName.trim();
		String password_encoded = URLEncoder.encode(password);
		String userName_encoded = URLEncoder.encode(userNameTrimmed);
		// Assuming password is not null in this code path
		postDataBuffer.append("Password=");
		postDataBuffer.append(password_encoded);
		
		postDataBuffer.append("&FNAME=0");
		postDataBuffer.append("&button=Login");
		postDataBuffer.append("&OriginatingServer=");
		postDataBuffer.append(URLEncoder.encode(originatingServer));
		postDataBuffer.append("&UserName=");
		postDataBuffer.append(userName_encoded);

		// Only a masked copy goes to the accumulator; the body that is returned still holds the
		// encoded password.
		String attrValue = postDataBuffer.toString();
		// Replace the encoded password within the attr value with a mask
		if(password.length() > 10)
			password = "****";
		else
			password = "***";

		// The mask length depends only on whether the password is longer than 10 characters.
		// Example: a 12-character password becomes "****" and an 8-character one becomes "***".
		attrValue = attrValue.replace(password_encoded, password);
		putPostDataInAcc(userName, userName_encoded, attrValue);

		return postDataBuffer.toString();
		
	}
	
	/**
	 * Records the login URL, builds the body and POSTs it. The post data is logged only for
	 * dynamic-password beta customers, with the encoded password replaced by "***".
	 */
	private void postUserdata(String originatingServer, String postURL, String username, String password, boolean isDynPswd) {
		
		super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", postURL));

		String postData = getPostData(originatingServer, username, password);

		// mask the password before logging
		if(isDynPswd && Config.getInstance(mAppContext).isBetaCustomer())
			Log.i(TAG, CLASS_NAME, "Login PostData: ",
					StringUtil.isNullOrEmpty(password) ? postData : postData.replace(URLEncoder.encode(password), "***"));

		OMHttpClient httpClient = new HttpFactory().getApacheInstance(Constants.USER_AGENT, mTlsProtocol);
		// Both timeouts are set to 0 for the credential POST; postHttpRequest does not set them
		// for polls.
		httpClient.setConnectTimeout(0);
		httpClient.setReadTimeout(0);

		// 1 = POST
		httpClient.sendHttpRequest(postURL, 1, postData, new AsyncHttpHandler() {

			// Only 200 and 302 go on to parsing; any other code is traced and failed with 17507.
			// That failure is deferred, because startAuthentication sets the wait flag before
			// posting.
			@Override
			public void onSuccess(HttpResponse result) {
				int respCode = result.getResponseCode();
				Log.i(TAG, CLASS_NAME, "HTTP code returned(post user data): ", respCode);

				addGisResponseDataToLoginInfoAccumulator("auth", result);

				if(respCode != HttpURLConnection.HTTP_OK  && respCode != HttpURLConnection.HTTP_MOVED_TEMP) {
					// we only process http 200 (login page), 302 (immediate URL redirect) and metarefresh page (parse later)

					Log.e(TAG, CLASS_NAME, String.format("GIS failure: HTTP code = %d",
							respCode));

					addErrorTrace(String.valueOf(result.getResponseCode()), result.getResponseBody());
					handleAuthFailure(17507);
				} else {
					processHttpResponse(result);
				}
			}

			// Transport errors: -4 calls notifyAuthFailure(23420) directly, which skips the
			// wait-for-timeout deferral.
			@Override
			public void onError(HttpResponse result) {
				int errorCode = result.getResponseCode();
				Log.e(TAG, CLASS_NAME, String.format("Http error. Code = %d", errorCode));

				addGisResponseDataToLoginInfoAccumulator("auth", result);
				addErrorTrace(String.valueOf(errorCode), result.getThrowable().getMessage());
				if(errorCode == -4) {
					notifyAuthFailure(23420, false);
				} else {
					// Example: -3 maps to 17506, and -1 or any other code maps to 17507; both then
					// go through handleAuthFailure.
					final int errorCodeWrapped = errorCode == -3 ? 17506 : 17507;
					handleAuthFailure(errorCodeWrapped);
				}				
			}
		});
		
	}
	
	/**
	 * Logs the outcome line and then the closing banner of the login section.
	 */
	private void printLoginFinish(String prefix){
		Log.logDiagInfoEx(TAG, CLASS_NAME, prefix);
		Log.logDiagInfoEx(TAG, CLASS_NAME, "***************************** LOGIN END *****************************\n");
	}

	private void processAuthNotification(GISMessage gisInfo) {
		Log.i(TAG, CLASS_NAME, "processing auth notification");
		processAuthResponse(gisInfo);
	}

	/**
	 * Handles a pending reply (code 201). It sleeps getDelay() seconds on the calling thread, so
	 * delay 5 means Thread.sleep(5000), and then chooses a poll URL. It uses the reply's
	 * LoginResultsURL if present, otherwise the URL kept from an earlier reply.
	 */
	private void processAuthPending(GISMessage gisInfo) {
		int sleepTime = gisInfo.getDelay();
		if (sleepTime > 0) {
			Log.i(TAG, CLASS_NAME, "auth pending sleep value:", sleepTime);
			sleepTime = sleepTime * 1000;
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				Log.logDiagInfoEx(TAG, CLASS_NAME, "processAuthResponse Auth pending sleep interrupted");
			}
		}
		String pollUrl = null;
		if(gisInfo.getLoginResultsURL() != null) {
			Log.logDiagInfoEx(TAG, CLASS_NAME, "processAuthResponse: Auth poll reply");
			pollUrl = gisInfo.getLoginResultsURL();

			mPollUrl = pollUrl;
			mPolling = true;
		} else if (mPollUrl == null) {
			Log.logDiagInfoEx(TAG, CLASS_NAME, "processAuthResponse: LoginResultsURL not found");
			Log.i(TAG, CLASS_NAME, "Waiting for state timeout");
			// With no URL at all, no event is posted here; the flag and code 17301 make onTimeout
			// report 17301 instead of 17504.
			mShouldWaitForTimeoutIfAuthError = true;
			mAuthErrorCode = 17301;
			return;
		} else {
			Log.logDiagInfoEx(TAG, CLASS_NAME, "processAuthResponse: LoginResultsURL is null using URL from first "
					+ "Captcha poll for GIS Authentication result.");
			mPolling = true;
			pollUrl = mPollUrl;
		}
		continuePolling(pollUrl);
	}

	/**
	 * Poll replies (message type 140) carry the same response codes as auth replies, so they share
	 * processAuthResponse.
	 */
	private void processAuthPollNotification(GISMessage gisInfo) {
		Log.i(TAG, CLASS_NAME, "processing auth polling");
		// auth poll has inner auth response content
		processAuthResponse(gisInfo);
	}

	/**
	 * Maps the GIS response code to an outcome. eventFired marks the branches that already posted
	 * an event, retried or kept polling; every other branch ends in handleAuthFailure with its
	 * error code. Example: 255 gives 17255, which is stored for onTimeout if credentials were
	 * already posted.
	 */
	private void processAuthResponse(GISMessage gisInfo) {
		int respCode = gisInfo.getResponseCode();
		int errorCode = -1; 
		// handle various response codes (including 201,255)
		boolean eventFired = false;
		switch(respCode) {
		case 0:
			printLoginFinish("GIS login failed. Unexpected responseCode:0");
			errorCode = 17304;
			break;
		case 50:
			printLoginFinish("Login Success");
			notifyAuthSuccess(gisInfo);
			eventFired = true;
			break;
		case 100:
			printLoginFinish("GIS Login Failed. Error Desc: Invalid credentials.");
			if (mAuthRetry.isRetryRequired()) {
				Log.i(TAG, CLASS_NAME, "authentication failed within " + AuthRetry.MAX_AUTH_RETRY_TIME_INTERVAL + " seconds, retrying..");
				
				super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage", "authentication failed within " + AuthRetry.MAX_AUTH_RETRY_TIME_INTERVAL + " seconds, retrying authentication"));
				// Re-posts the credentials with the same payload. The wait flag is already true,
				// so even early failures in startAuthentication are deferred on this path.
				startAuthentication();
				eventFired = true;
			} 
			else {				
				// we'll just send back failure
				boolean hasDynPassword = false;
				// The dynamic-password flag is read from whichever of the three payload types is
				// present. If none matches it stays false, giving GIS_LOGIN_FAILED.
				if (getPayload() instanceof LoginPayload)
                    hasDynPassword =((LoginPayload) getPayload()).hasDynPassword();
                else if (getPayload() instanceof GCAuthPollPayload)
                    hasDynPassword = ((GCAuthPollPayload) getPayload()).hasDynPassword();
                else if (getPayload() instanceof AuthenticationPayload)
                    hasDynPassword = ((AuthenticationPayload) getPayload()).hasDynPassword();

				errorCode = hasDynPassword ? GisAuthNotification.GIS_ACA_LOGIN_FAILED : GisAuthNotification.GIS_LOGIN_FAILED;
				// Invalid credentials are reported at once, not deferred, with the post-auth flag
				// set to true.
				notifyAuthFailure(errorCode, true);
				eventFired = true;
			}
			break;
		case 255:
			printLoginFinish("gis gateway error");
			errorCode = 17255;
			break;
		case 102:
			printLoginFinish("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
			errorCode = GisAuthNotification.GIS_AUTHENICATION_TIMEOUT;
			break;
		case 105:
			printLoginFinish("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No authentication server enabled.");
			errorCode = GisAuthNotification.GIS_SERVER_DISABLED;
			break;
		case 201:
			// auth pending: keeps polling after the delay
			processAuthPending(gisInfo);
			eventFired = true;
			break;
		default:
			Log.logDiagInfoEx(TAG, CLASS_NAME, "unknown response code", respCode);
			// we'll just get failure out to client
			errorCode = 17001;
			break;
		}
		if (!eventFired)
			// if we got here, we can guarantee failure, so send back failure to gis controller
			handleAuthFailure(errorCode);
	}

	/**
	 * A message of type 100 after the credentials were posted is recorded as a DiagMessage and
	 * then judged by its response code like an auth reply.
	 */
	private void processUnexpectedResponse(GISMessage gisInfo) {
		String error = String.format("Unexpected GIS messageType:%d responseCode:%d after posting credentials", gisInfo.getMessageType(), gisInfo.getResponseCode());
		Log.i(TAG, CLASS_NAME, error);
		
		super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage", error));
		
		processAuthResponse(gisInfo);
	}
	
	/**
	 * Replaces every occurrence of the encoded username with the raw, untrimmed username.
	 * Pattern.quote makes characters such as '+' or '%' match literally. A '$' or '\' in the raw
	 * username is read by replaceAll as a group reference; any exception is logged and no PostData
	 * leaf is added.
	 */
	private void putPostDataInAcc(String alias, String userName, String value){
		try{
			String out = value.replaceAll(Pattern.quote(userName), alias);
			super.addLeafAccumulator(new OMLeafAccumulator("PostData", out));
		}catch(Exception e){
			Log.e(TAG, CLASS_NAME, e.getMessage());
		}
	}
	
	/**
	 * Checks run in this order: LoginPayload type (17001), dynamic password needing a valid client
	 * id (23011), a non-empty login URL (17300), then https or an explicit insecure-login
	 * allowance (GIS_INSECURE_LOGIN). After a fresh reset these failures are reported immediately,
	 * because the wait flag is set only just before the POST.
	 */
	private void startAuthentication() {
		// initiate http post to log on user to GIS
		LoginPayload loginPayload = null;
		if(this.getPayload() != null && (this.getPayload() instanceof LoginPayload))
			loginPayload= (LoginPayload)this.getPayload();
		else {
			Log.e(TAG, CLASS_NAME, "GIS failure, unexpected information during authentication.");
			handleAuthFailure(17001);
			return;
		}
		
		if (!loginPayload.hasDynPassword() || ApplicationPrefs.getInstance(mAppContext).getValidClientId() != null) {//The password is regular password or the client Id is valid
			String loginUrl = loginPayload.getLoginURL();

			if (StringUtil.isNullOrEmpty(loginUrl)) {
				Log.logDiagInfoEx(TAG, CLASS_NAME, "LoginUrl is null/empty, so aborting login attempt");
				super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", "empty"));
				handleAuthFailure(17300);
				return;
			}

			loginUrl= loginUrl.trim();

			mTlsProtocol = loginPayload.getTLSProtocols();

			// Locale.US keeps the lower-casing of the scheme independent of the device locale, for
			// example the Turkish dotless i.
			if(loginUrl.toLowerCase(Locale.US).startsWith("https://") || loginPayload.getAllowedInSecureLogin()) {
				String username = loginPayload.getUsername();
				String password = loginPayload.getPassword();
                String originatingServer = loginPayload.getOriginatingServer();
				mAuthRetry.setRetryEnabled(loginPayload.getAuthRetry());
				Log.i(TAG, CLASS_NAME, "Logging in with NAI = ",Util.obfuscateUsername(username,2,true, this.mAppContext));
				// From here on, failures are held until the state times out instead of being
				// reported at once.
				mShouldWaitForTimeoutIfAuthError = true;
				postUserdata(originatingServer, loginUrl, username, password, loginPayload.hasDynPassword());
				mAuthRetry.onUserDataPosted();
			} else {
				Log.logDiagInfoEx(TAG, CLASS_NAME, "Non-https protocol being used, aborting login attempt");
				handleAuthFailure(GisAuthNotification.GIS_INSECURE_LOGIN);
			}
		} else {//The network requires a dynamic password but the client has no valid dialer id
			Log.e(TAG, CLASS_NAME, "Network can do dynamic password, but client has invalid dialer id");
			handleAuthFailure(23011);
		}
	}

	/**
	 * An empty URL fails with 17301; otherwise the URL is fetched with a GET whose reply re-enters
	 * processHttpResponse.
	 */
	protected void continuePolling(String pollingUrl) {
		if(StringUtil.isNullOrEmpty(pollingUrl)) {
			Log.e(TAG, CLASS_NAME, "Error!!! No polling url.");
			handleAuthFailure(17301);
			return;
		}

		Log.i(TAG, CLASS_NAME, "Polling url: ", pollingUrl);
		postHttpRequest(pollingUrl, Constants.USER_AGENT);
	}

	
	/**
	 * While the wait flag is set, each call overwrites the stored code, so onTimeout reports the
	 * most recent failure.
	 */
	protected void handleAuthFailure(int errorCode) {
		if (mShouldWaitForTimeoutIfAuthError) {
			Log.i(TAG, CLASS_NAME, "Will wait for state timeout. Saving ", errorCode, " and waiting for"
					+ " timeout");
			mAuthErrorCode = errorCode;
		} else {
			notifyAuthFailure(errorCode, false);
		}
	}

	/**
	 * Records the result as "0" and hands the whole accumulator to the event, so the parent can
	 * handle the failure with every leaf collected so far.
	 */
	protected void notifyAuthFailure(int errorCode, boolean performPostAuthAmIOn) {
		Log.i(TAG, CLASS_NAME, "Notifying authFailure with ", errorCode);
		
		addAuthenticationResult(errorCode, "0");
		AuthFailureEvt evt = new AuthFailureEvt(errorCode);
		// Send entire Acc to GISStateMachine to process further on account of Authentication failure.
		evt.setPerformPostAuthAmIOn(performPostAuthAmIOn);
		evt.setAccumulator(mAccumulator);
		super.postEvent(evt);
	}

	/**
	 * Records the result as "1" and passes the logoff and redirection URLs from the GIS message to
	 * the parent through the event.
	 */
	protected void notifyAuthSuccess(GISMessage gisInfo) {

		String logout = gisInfo.getLogoffURL();
		String redirectionURL = gisInfo.getRedirectionURL();
		addAuthenticationResult(GisAuthNotification.GIS_CONNECTION_SUCCESS, "1");

		AuthSuccessEvt evt = new AuthSuccessEvt(logout, GisAuthNotification.GIS_CONNECTION_SUCCESS, redirectionURL);
		
		// Send entire Acc to GISStateMachine to process further on account of Authentication Success.
		evt.setAccumulator(mAccumulator);
		
		super.postEvent(evt);

	}

	/**
	 * Reset must come before startAuthentication, or counters, the wait flag and the stored error
	 * code would carry over from the previous attempt.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
		reset();
        startAuthentication();
	}

	@Override
	public void onExit() {
		super.onExit();
		mIsStateExited = true;
	}

	/**
	 * Reports the stored code only if the wait flag is set and a code was recorded, and reports
	 * 17504 otherwise; the post-auth flag equals the wait flag. Example: if a 255 reply stored
	 * 17255, it reports 17255 with true; a timeout before the POST reports 17504 with false.
	 */
	@Override
	public void onTimeout() {
		super.onTimeout();
		Log.e(TAG, CLASS_NAME, "GIS authentication timeout occurred!");
		Log.i(TAG, CLASS_NAME, "Waiting for timeout after Auth error = ", mShouldWaitForTimeoutIfAuthError,
				", ErrorCode = ", mAuthErrorCode);
		notifyAuthFailure((mShouldWaitForTimeoutIfAuthError && mAuthErrorCode != -1) ?
				mAuthErrorCode : 17504, mShouldWaitForTimeoutIfAuthError);
		mIsStateExited=true;
	}

	/**
	 * Performs a GET for polls and redirects. Non-200/302 replies and transport errors -1 to -3
	 * call handleDelay(4, 4) and then poll the same URL again. The loop continues until a GIS
	 * reply arrives, a failure is raised, or the exit flag stops it.
	 */
	protected void postHttpRequest(String url, String userAgent) {
		Log.i(TAG, CLASS_NAME, String.format("Performing HTTP request to %s", url));

		HttpFactory httpFactory = new HttpFactory();

		OMHttpClient httpClient = httpFactory.getApacheInstance(userAgent, mTlsProtocol);
		// 0 = GET
		httpClient.sendHttpRequest(url, 0, null, new AsyncHttpHandler() {

			@Override
			public void onSuccess(HttpResponse result) {
				int respCode = result.getResponseCode();
				Log.i(TAG, CLASS_NAME, "HTTP code returned(continue auth polling): ", respCode);

				addGisResponseDataToLoginInfoAccumulator("authpoll", result);

				if(respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_MOVED_TEMP) {
					// we only process http 200 (login page), 302 (immediate URL redirect) and metarefresh page (parse later)

					Log.e(TAG, CLASS_NAME, String.format("GIS failure: HTTP code = %d",
							respCode));

					addErrorTrace(String.valueOf(result.getResponseCode()), result.getResponseBody());
					// A negative code in a success callback fails with 17001 and does not poll
					// again.
					if (respCode < 0)
						handleAuthFailure(17001);
					else if(!mIsStateExited){
						handleDelay(4, 4);
						Log.i(TAG, CLASS_NAME, "continuing polling");
						continuePolling(url);
					}
					return;
				}

				processHttpResponse(result);
			}


			@Override
			public void onError(HttpResponse result) {
				int errorCode = result.getResponseCode();
				Log.e(TAG, CLASS_NAME, String.format("Http error. Code = %d", errorCode));

				addGisResponseDataToLoginInfoAccumulator("authpoll", result);

				addErrorTrace(String.valueOf(errorCode), result.getThrowable().getMessage());
				// Here -4 goes through handleAuthFailure, so after the credential POST it is
				// deferred, whereas the POST path reports it immediately.
				if (errorCode == -4) {
					handleAuthFailure(23420);
				} else if ( errorCode == -3 || errorCode == -2 || errorCode == -1) {
					if(!mIsStateExited) {
						handleDelay(4, 4);
						Log.i(TAG, CLASS_NAME, "Continuing polling");
						continuePolling(url);
					}
				} else {
					handleAuthFailure(17001);
				}
			}
		});
	}
	
	/**
	 * Each GIS message is recorded in the accumulator before dispatch; an unknown message type is
	 * traced and failed with 17001.
	 */
	protected void processGISInfo(GISMessage gisInfo) {
		super.addLeafAccumulator(new OMLeafAccumulator("GISMessage", gisInfo.toString()));
		Log.i(TAG, CLASS_NAME, "received: ", gisInfo.toString());

		int responseCode = gisInfo.getResponseCode();
		int messageType = gisInfo.getMessageType();
		Log.i(TAG, CLASS_NAME, String.format("got GIS response code: %d", responseCode));
		
		// assumption - 3 possible scenarios
		switch (messageType){
		case 100:
			processUnexpectedResponse(gisInfo);
			break;
		case 120:
			processAuthNotification(gisInfo);
			break;
		case 140:
			processAuthPollNotification(gisInfo);
			break;
		default:
			String errorDesc = String.format("Unknown GIS messageType:%d responseCode:%d", messageType, responseCode);
			addErrorTrace("GIS Error", errorDesc);
			printLoginFinish(String.format("GIS login failed, unhandled messageType:%d responseCode:%d", messageType, responseCode));
			handleAuthFailure(17001);
			break;
		}
	}
	
	/**
	 * A body without a GIS message is treated as a redirect or meta-refresh and followed with a
	 * GET. Counting from 0, the first six such responses are followed; the seventh raises the
	 * count to 7, which is over 6, and fails with 17502. A body with no redirect URL fails with
	 * 17001.
	 */
	protected void processHttpResponse(HttpResponse result) {
		String body = result.getResponseBody();
		Log.i(TAG, CLASS_NAME, "AP/Gateway response: ", Util.getLogFilteredString(body, 1));

		GisUtil gisUtil = new GisUtil(TAG);
		GISMessage gisInfo = gisUtil.getGISInfo(body);
		if(gisInfo != null) {
			processGISInfo(gisInfo);
		} else {
			addAuthLoginPollTrace(result, body, mCurrentRedirectCount);
			
			if(++mCurrentRedirectCount > 6) {
				Log.logDiagInfo(TAG, CLASS_NAME, "GIS failure, redirect count exceeded after posting user data!!!");
				// we'll just process as bad situation, if could not find any GISInfo
				// after posting credentials
				handleAuthFailure(17502);
				return;
			}
			
			Log.e(TAG, "GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh");

			// Could be metarefresh as well as domain redirect
			String redirURL = gisUtil.getRedirectURL(result);
			if(!StringUtil.isNullOrEmpty(redirURL)) {
				Log.i(TAG, CLASS_NAME, "got redirect URL: " + redirURL);
				continuePolling(redirURL);
				return;
			}

			Log.i(TAG, CLASS_NAME, "Protocol error, no redirect/metarefresh URL found after posting user data");
			handleAuthFailure(17001);
		}
	}



	/**
	 * Clears the per-attempt state, including the retry counter and stopwatch, the redirect count,
	 * the poll URL, the wait flag, the stored error code and the exit flag.
	 */
	protected void reset() {
		// reset vars for next
		mAuthRetry.reset();
		mCurrentRedirectCount = 0;
		mPollUrl = "";
		mPolling = false;
		mShouldWaitForTimeoutIfAuthError = false;
		mAuthErrorCode = -1;
		mIsStateExited = false;
	}
}
