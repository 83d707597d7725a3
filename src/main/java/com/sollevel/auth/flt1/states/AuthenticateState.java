/*
 * Performs one device activation over HTTP when the state is entered: it posts the credentials as
 * JSON to the activation URL, reads a TransactionID, and then polls the activation-state URL with
 * that ID every 5 seconds. Each outcome is recorded in the accumulator and posted to the owner as
 * an AuthSuccessEvt or an AuthFailureEvt with a numeric code. A 5005 server error maps to 26009,
 * and 5500 counts as success. The work runs synchronously on the thread that enters the state. The
 * volatile mTimedOut flag, reset on entry and set by onTimeout, is the only state shared with the
 * timer thread, and it ends the polling loop.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.payload.LoginPayload;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateState extends Flt1State
{
	private static final String REQUEST_PARAM_USERID = "Uid";
	private static final String REQUEST_PARAM_PASSWORD = "Pwd";
	private static final String X_APPLICATION_ID_KEY = "X-IPASS-APPLICATION-ID";
	/**
	 * Sent as a header on every GET and POST request made by this state.
	 */
	private static final String X_APPLICATION_ID_VAL = "YOUR_APPLICATION_ID";
	/**
	 * These three states keep the polling loop going; "active" ends it with success and "error"
	 * with failure.
	 */
	private static final String STATE_PROCESSING = "processing";
	private static final String STATE_ACTIVATING = "activating";
	private static final String STATE_ACTIVE = "active";
	private static final String STATE_PENDING = "pending";
	private static final String STATE_ERROR = "error";

	/**
	 * Shared by all requests from this state; connect and read each time out after 20 seconds,
	 * independent of the state timeout.
	 */
	OkHttpClient mHttpClient;
	// Set by onTimeout (on the timer thread), so that polling stops once the state has timed out.
	private volatile boolean mTimedOut = false;
	public AuthenticateState(StateMachine owner)
	{
		this("AuthenticateState: ", owner);
	}

	public AuthenticateState(String name, StateMachine owner)
	{
		super(name, owner);
		mHttpClient = new OkHttpClient.Builder()
				.connectTimeout(20, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.build();
	}

	//////////////////////////////////////////////////////NOTIFICATION METHODS ////////////////////
	private void notifyAuthSuccess()
	{
		Log.i(TAG, CLASS_NAME, "notify auth success");
		// Records code 26050 with status "1" in the accumulator before the owner is told, so the
		// result is already stored when the success handler runs.
		addAuthenticationResult(26050, "1");
		StateMachineEvent evt = new AuthSuccessEvt(26050);
		evt.setAccumulator(mAccumulator); // Allow propagation of accumulators between events
		super.postEvent(evt);
	}

	////////////////////////////////////////// ON RESPONSE METHODS ////////////////////////////////
	private void onTransactionFailure(JSONObject respObj)
	{
		Log.i(TAG, CLASS_NAME, "onTransactionFailure");
		String sqmError = null;
		// Stays -1 unless both "ErrorCode" and "ErrorMessage" are present and the code parses as
		// an integer. getString throws on a missing key, so a body holding only ErrorCode still
		// ends in 26010.
		int err_number = -1;
		if (respObj != null)
		{
			try
			{
				sqmError = respObj.getString("ErrorCode");
				String errorMessage = respObj.getString("ErrorMessage");
				Log.i(TAG, CLASS_NAME, "Error (", sqmError, "), Message:", errorMessage);
				if (sqmError != null)
				{
					err_number = Integer.parseInt(sqmError.trim());
				}
			}
			catch (NumberFormatException ex)
			{
				Log.e(TAG, CLASS_NAME, "NumberFormatException", ex.getMessage());
			}
			catch (JSONException e)
			{
				Log.e(TAG, CLASS_NAME, "JSONException:", e.getMessage());
			}
		}
		// Map error codes to internal connect codes.
		if (err_number != -1)
		{
			// Worked case: {"ErrorCode":" 5500 ","ErrorMessage":"m"} trims and parses to 5500 and
			// is reported as success, while "5005" gives 26009.
			if (err_number == 5005)
			{
				Log.i(TAG, CLASS_NAME, "Not supported");
				notifyAuthFailure(26009);
				return;
			}
			else if (err_number == 5500)
			{
				// activated is also success
				Log.i(TAG, CLASS_NAME, "Device already activated");
				notifyAuthSuccess();
				return;
			}
			else
			{
				Log.i(TAG, CLASS_NAME, "unknown error");
			}
		}
		else
		{
			Log.e(TAG, CLASS_NAME, "server protocol error ");
		}
		// Reached for a null or unparsable response and for any other server code.
		notifyAuthFailure(26010);
	}

	private void onTransactionSuccess(String transactionId, String checkAuthRespUrl)
	{
		Log.i(TAG, CLASS_NAME, "onTransactionSuccess");
		// Without a state URL there is nothing to poll, so the attempt fails with 26004 right
		// after the POST.
		if (StringUtil.isNullOrEmpty(checkAuthRespUrl))
		{
			Log.e(TAG, CLASS_NAME, "Error!! no auth response url");
			notifyAuthFailure(26004);
			return;
		}
		Log.d(TAG, CLASS_NAME, "activation state url: ", checkAuthRespUrl);
		super.addLeafAccumulator(new OMLeafAccumulator("AuthPollURL", checkAuthRespUrl));

		// Poll for result.
		if (!checkAuthRespUrl.endsWith("/"))
		{
			checkAuthRespUrl += "/";
		}
		String pollResultUrl = checkAuthRespUrl + transactionId;
		continuePolling(pollResultUrl);
	}

	/**
	 * Blocks the calling thread. "active" leads to success and "error" to 26005. While the state
	 * is processing, activating or pending, it waits 5 s and polls again, until the state times
	 * out. A null body gives 26005.
	 */
	protected void continuePolling(String pollResultUrl)
	{
		// Checked only at the top of each pass, so a timeout that fires during a request or a
		// sleep takes effect on the next pass.
		while (!mTimedOut)
		{
			JSONObject  respObj = null;
			String responseBody = sendGetRequest(pollResultUrl);
			// Any null from sendGetRequest, such as an IOException, skips the parse and reaches
			// the 26005 failure below.
			if (responseBody != null)
			{
				String  productName = null;
				String activationState = null;
				try
				{
					// If the body is not JSON, respObj stays null; if a key is missing, respObj is
					// kept but activationState stays null. Both cases go to onTransactionFailure,
					// which then reads ErrorCode from respObj.
					respObj = new JSONObject(responseBody);
					productName = respObj.getString("ProductDetail");
					activationState = respObj.getString("ActivationState");
				}
				catch (JSONException e)
				{
					Log.e(TAG, CLASS_NAME, "JSONException:", e.getMessage());
				}
				Log.i(TAG, CLASS_NAME, "product Details:", productName, "activation state:", activationState);
				if (activationState == null)
				{
					Log.e(TAG, CLASS_NAME, "no activation state found");
					onTransactionFailure(respObj);
					return;
				}
				else if (activationState.equals(STATE_ACTIVE))
				{
					notifyAuthSuccess();
					return;
				}
				else if (activationState.equals(STATE_ERROR))
				{
					notifyAuthFailure(26005);
					return;
				}
				else if (activationState.equals(STATE_PROCESSING) ||
						activationState.equals(STATE_ACTIVATING) ||
						activationState.equals(STATE_PENDING))
				{
					// An interrupt only cuts the wait short; polling still continues.
					try
					{
						// sleep for 5s;
						Thread.sleep(5*1000);
					}
					catch (InterruptedException ex)
					{
						Log.i(TAG, CLASS_NAME, "polling sleep interrupted");
					}
					Log.d(TAG, CLASS_NAME, "polling to check auth");
					// After a timeout this exits the loop without posting anything more, because
					// onTimeout has already posted 26102.
					continue;
				}
				else
				{
					// unrecognised state: treated like the error state
					notifyAuthFailure(26005);
					return;
				}
			}
			// No response from server. Treat as fail.
			notifyAuthFailure(26005);
			return;
		}
	}

	/**
	 * Records the code with status "0", then posts the failure, which sends the owner back to
	 * idle.
	 */
	protected void notifyAuthFailure(int err)
	{
		addAuthenticationResult(err, "0");
		StateMachineEvent evt = new AuthFailureEvt(err);
		evt.setAccumulator(mAccumulator); // Allow propagation of accumulators between events
		super.postEvent(evt);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		// Reset on each entry, so a timeout during an earlier attempt does not stop polling in a
		// new one.
		mTimedOut = false;
		// The POST and all polling run inside onEnter, so the entering thread is blocked until an
		// outcome is posted.
		startAuthentication();
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		mTimedOut = true;
		Log.e(TAG, CLASS_NAME, "FLT1 auth timeout occurred!");
		// Posts its own failure; a request that is still running may also post a result later.
		notifyAuthFailure(26102);
	}

	protected String postCredentials(String loginUrl, String nai, String password)
	{
		super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", loginUrl));
		JSONObject reqObj = new JSONObject();
		try
		{
			reqObj.put( REQUEST_PARAM_USERID, nai);
			reqObj.put( REQUEST_PARAM_PASSWORD, password);
		}
		catch (JSONException e)
		{
			Log.e(TAG, CLASS_NAME, "failed to post credentials, JSONException:", e.getMessage());
			// Both failure paths here post 26001, and a null return tells startAuthentication the
			// failure was already reported.
			notifyAuthFailure(26001);
			return null;
		}
		String response = sendPostRequest(loginUrl, reqObj.toString());
		if (response == null)
		{
			notifyAuthFailure(26001);
		}
		return response;
	}

	protected String sendGetRequest(String getUrl)
	{
		Log.i(TAG, CLASS_NAME, "request url:", getUrl);
		Request request = null;
		String  response = null;
		try
		{
			request = new Request.Builder()
					.url(getUrl)
					.addHeader( X_APPLICATION_ID_KEY, X_APPLICATION_ID_VAL)
					.build();
			// execute() is synchronous. The status code is only logged, so a non-2xx body is still
			// returned and parsed as a normal reply.
			Response httpResp = mHttpClient.newCall(request).execute();
			ResponseBody respBody = httpResp.body();
			Log.i(TAG, CLASS_NAME, "status code:", httpResp.code());
			response =  respBody.string();
			if (response != null)
			{
				Log.i(TAG, CLASS_NAME, "response:", response);
				return response;
			}
		}
		catch (IOException ex)
		{
			Log.i(TAG, CLASS_NAME, ex.getMessage());
		}
		return null;
	}

	protected String sendPostRequest(String postUrl, String requestParam)
	{

		// Sends the JSON built by postCredentials, for example {"Uid":"u","Pwd":"p"}.
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestParam);

		Request request = null;
		String  response = null;
		try
		{
			request = new Request.Builder()
					.url(postUrl)
					.addHeader( X_APPLICATION_ID_KEY, X_APPLICATION_ID_VAL)
					.post(body)
					.build();
			Response httpResp = mHttpClient.newCall(request).execute();
			Log.i(TAG, CLASS_NAME, "status code:", httpResp.code());
			response =  httpResp.body().string();
			if (response != null)
			{
				Log.i(TAG, CLASS_NAME, "response:", response);
				return response;
			}
		}
		catch (IOException ex)
		{
			Log.i(TAG, CLASS_NAME, ex.getMessage());
		}
		return null;
	}

	protected void startAuthentication()
	{
		LoginPayload payload = (LoginPayload)getPayload();
		AuthService.Api activationApi = payload.getActivateDeviceApi();
		String loginUrl = null;
		if (activationApi != null)
		{
			loginUrl = payload.getActivateDeviceApi().url;
		}
		// Fails with 26003 before any network call when the API or its url is missing or empty,
		// and stores "empty" as the LoginURL.
		if (StringUtil.isNullOrEmpty(loginUrl))
		{
			Log.i(TAG, CLASS_NAME, "LoginUrl is null/empty, so aborting login attempt");
			super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", "empty"));
			notifyAuthFailure(26003);
			return;
		}

		String nai = payload.getNai();
		String password = payload.getPassword();
		String checkAuthRespUrl = null;
		// A missing state API leaves checkAuthRespUrl null; that is only detected after a
		// TransactionID arrives, in onTransactionSuccess.
		if (payload.getActivationStateApi() != null)
		{
			checkAuthRespUrl = payload.getActivationStateApi().url;
		}
		Log.i(TAG, CLASS_NAME, "Logging in with NAI =", Util.obfuscateUsername(nai, 2, true, mAppContext));

		// A null result means the failure was already posted, so nothing further happens in that
		// case.
		String response = postCredentials(loginUrl, nai, password);

		if (response != null)
		{
			JSONObject respObj = null;
			String transactionId = null;

			try
			{
				respObj = new JSONObject(response);
				transactionId = respObj.getString("TransactionID");
			}
			catch (JSONException e)
			{
				Log.e(TAG, CLASS_NAME, "JSONException:", e.getMessage());
			}

			// A response without TransactionID is treated as an error reply; its ErrorCode can
			// still map to 26009 or to success.
			if (transactionId == null)
			{
				onTransactionFailure(respObj);
			}
			else
			{
				onTransactionSuccess(transactionId, checkAuthRespUrl);
			}
		}
	}
}
