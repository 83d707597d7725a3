/*
 * Sends one JSON POST synchronously and turns the HTTP outcome into a status and message for a
 * callback. sendHttpRequestSync first copies the request's session ID, request ID, retry count,
 * retry limit and body into fields, then posts. The response code decides the next step: 200, 500
 * and the timeout code -1 go to the detailed handler and reach the callback, while 401 and all
 * other codes are only logged.
 */
package com.sollevel.oaa.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.IpassHttpClient;
import com.sollevel.oaa.IHttpCallback;
import com.sollevel.oaa.data.OAAResponse;

import java.net.HttpURLConnection;

public class IpassHttpClientHelper {
    private static final String TAG = "SMC.OAA";
    /**
     * Compared with the response code to detect a timeout; a response code of -1 produces the
     * status oaaTimeout.
     */
    private static final int HTTP_TIMEOUT_ERROR = -1;
    private IHttpCallback mCallback;
    private String mUserAgent;
    private HttpHeaders mHttpHeaders;

    // Members below needed for building the response to the callback
    private String mSessionId;
    private int mRequestId;
    private int mRetryCount;
    private int mRetryLimit;
    private String mPostData;

    public IpassHttpClientHelper(String userAgent, HttpHeaders httpHeaders, IHttpCallback callback) {
        mHttpHeaders = httpHeaders;
        mUserAgent = userAgent;
        mCallback = callback;
    }

    private void handleResponse(int responseCode, String responseBody, String sessionId, String postData,
                                int requestId, int retryCount, int retryLimit) {
        // The status starts as oaaUnknown, so a 500 response, which only logs, reaches the
        // callback with oaaUnknown and a null message.
        String status = "oaaUnknown";
        String message = null;
        OAAResponse oaaResponse = null;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                try {
                    Gson gson = new Gson();
                    oaaResponse = gson.fromJson(responseBody, OAAResponse.class);
                    // Cleared before the null check so that a body that Gson parses to null, such
                    // as an empty string, leaves the status null rather than oaaUnknown.
                    status = null;
                } catch (IllegalStateException | JsonParseException e) {
                    status = "oaaUnknown";
                    Log.e(TAG, "Json Exception", e.getMessage());
                }
                if (oaaResponse != null) {
                    status = oaaResponse.getStatus();
                    message = oaaResponse.getMessage();
                }
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                Log.e(TAG, "Server error", sessionId);
                break;
            case HTTP_TIMEOUT_ERROR:
                Log.e(TAG, "Timeout on session ID", sessionId);
                status = "oaaTimeout";
                break;
            default:
                // Codes other than 200, 500 and -1 give a null status and a null message.
                status = null;
                break;
        }

        // Read into a local once so the null check and the call use the same reference.
        IHttpCallback callback = mCallback;
        if (callback != null) {
            callback.onResponse(status, message, sessionId, postData, requestId, retryCount, retryLimit);
        }
    }

    private void handleResponse(HttpResponse response) {
        int responseCode = response.getResponseCode();
        switch (responseCode) {
            case HTTP_TIMEOUT_ERROR:
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                handleResponse(responseCode, response.getResponseBody(), mSessionId, mPostData,
                        mRequestId, mRetryCount, mRetryLimit);
                break;
            // A 401 never reaches the callback, so the caller learns of it only from the returned
            // response.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Log.e(TAG, "API key not available in the request");
                break;
            default:
                Log.e(TAG, "Failed due to error:", response);
                break;
        }
    }

    public HttpResponse sendHttpRequestSync(String sessionId, String oaaUrl, String postData, int requestId,
                                           int retryCount, int retryLimit, int timeout) {
        mSessionId = sessionId;
        mRequestId = requestId;
        mRetryCount = retryCount;
        mRetryLimit = retryLimit;
        mPostData = postData;
        // A new client is built for each request, with the given connection timeout and with its
        // own request and response logging turned off.
        IpassHttpClient client = new IpassHttpClient.IpassHttpClientBuilder().setConnectionTimeout(timeout).setLogRequest(false).setLogResponse(false).createUnsafeIpassHttpClient();
        HttpResponse response = client.postSync(requestId, oaaUrl, postData, "application/json", mUserAgent, mHttpHeaders);
        Log.i(TAG, "Response from HTTP", response.getResponseBody());
        handleResponse(response);
        // The raw response is returned after the callback has already run, so the caller can
        // inspect the code itself, including the 401 and other codes the callback never sees.
        return response;
    }
}
