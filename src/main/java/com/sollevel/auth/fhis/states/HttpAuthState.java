/*
 * Runs one configured login request and turns its outcome into the next state-machine event. On
 * entry it reads the payload's FHIS data, looks up the action chosen by the payload's action id,
 * and sends an asynchronous request to that action's URL if the action method is GET. The nested
 * handler holds the state only weakly. When the reply arrives, the handler posts either a
 * TestAmIOnReqEvt with -1, so that the connection can be checked next, or an
 * AuthenticationFailedEvt with a numeric code. Both events carry this state's accumulator.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.data.BaseFHISData;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.AuthenticatePayload;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class HttpAuthState extends FHISState {
    /**
     * Serves as the state name and as the log tag in HttpHandler, which is a static class and
     * cannot use the instance TAG.
     */
    private static final String NAME = "FHISAuthenticateState: ";

    public HttpAuthState(StateMachine stateMachine) {
        super(NAME, stateMachine);
    }

    /**
     * A new client is built on each call. This method returns before any response arrives; the
     * outcome is reported only later through HttpHandler.
     */
    private void performHttpAction(String actionUrl, int errorCode, String responseRegex) {
        HttpFactory httpFactory = new HttpFactory();
        OMHttpClient httpClient = httpFactory.getApacheInstance(Constants.USER_AGENT);
        // Perform GET
        HttpAuthState.HttpHandler httpAuthHttpHandler = new HttpAuthState.HttpHandler(this,
                responseRegex);
        httpClient.sendHttpRequest(actionUrl, errorCode, null,
                httpAuthHttpHandler);
    }

    /**
     * The handler passes -1 here after a 200 reply that it accepts.
     */
    private void postAmIOnEvent(int errorCode) {
        TestAmIOnReqEvt testAmIOnReqEvt = new TestAmIOnReqEvt(errorCode);
        testAmIOnReqEvt.setAccumulator(getAccumulator());
        postEvent(testAmIOnReqEvt);
    }

    /**
     * Attaching the accumulator keeps the results gathered so far with the failure event.
     */
    private void postAuthenticationFailed(int errorCode) {
        AuthenticationFailedEvt authFailedEvt = new AuthenticationFailedEvt(errorCode);
        authFailedEvt.setAccumulator(getAccumulator());
        postEvent(authFailedEvt);
    }

    /**
     * The payload must be an AuthenticatePayload or the cast throws. Data of any other
     * BaseFHISData type fails at once with 22501 and sends no request.
     */
    private void startAuthentication() {
        AuthenticatePayload payload = (AuthenticatePayload) getPayload();
        BaseFHISData baseData = payload.getFhisData();
        if (baseData == null || !(baseData instanceof FhisData)) {
            Log.e(TAG, "Wrong type of FHIS data. Cannot support V2");
            postAuthenticationFailed(22501);
            return;
        }

        FhisData fhisData = (FhisData) baseData;

        String actionId = payload.getActionId();
        // The action id in the payload selects which configured action to run.
        FhisAction fhisAction = fhisData.getFhisAction(actionId);
        // Perform Login only if action is get, any other method fails the
        // authentication
        String actionUrl = fhisAction.getAction();
        String actionMethod = fhisAction.getMethod();
        String responseRegex = fhisAction.getResponseRegex();
        // The comparison ignores case, so "GET" and "Get" both send the request. "post" or any
        // other method fails with 22501.
        if (actionMethod.equalsIgnoreCase("get")) {
            performHttpAction(actionUrl, 0, responseRegex);
        }
        else {
            // Unsupported login action defined, simply send an error.
            Log.e(TAG, CLASS_NAME,
                    String.format("%s currently not supported! Failing Auth",
                            actionMethod));
            postAuthenticationFailed(22501);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The request starts right after the base state's entry work.
        startAuthentication();
    }

    /**
     * The weak reference lets the state be collected while a request is still pending. If the
     * state is gone when the reply arrives, the callbacks only log and post nothing.
     */
    private static class HttpHandler extends AsyncHttpHandler {
        private final WeakReference<HttpAuthState> mAuthenticateStateReference;
        private final String mResponseRegex;

        HttpHandler(HttpAuthState state, String responseExpected) {
            mAuthenticateStateReference = new WeakReference<>(state);
            mResponseRegex = responseExpected;
        }

        /**
         * Returns null for a null response, so the logging calls stay null-safe.
         */
        private String getResponseBody(HttpResponse httpResponse) {
            return httpResponse != null ? httpResponse.getResponseBody() : null;
        }

        @Override
        public void onError(HttpResponse httpResponse) {
            int responseCode = httpResponse.getResponseCode();
            Log.e(NAME, String.format("ResponseCode = %d", responseCode));
            Log.i(NAME, String.format("ResponseBody: %s", getResponseBody(httpResponse)));
            // A transport error always records an error trace with the status code and body, then
            // fails with 17001.
            HttpAuthState httpAuthState = mAuthenticateStateReference.get();
            if (httpAuthState != null) {
                int omErrorCode = 17001;
                httpAuthState.addErrorTrace(String.valueOf(httpResponse.getResponseCode()),
                        httpResponse.getResponseBody());
                httpAuthState.postAuthenticationFailed(omErrorCode);
            }
        }

        @Override
        public void onSuccess(HttpResponse httpResponse) {
            // Example outcomes: 200 with a body that matches the regex moves on to the connection
            // test. 200 with a non-empty body and no match fails with 22500. 404 fails with 17510.
            // 302 fails with 17001.
            int responseCode = httpResponse.getResponseCode();
            Log.i(NAME, String.format("ResponseCode = %d", responseCode));

            String responseBody = getResponseBody(httpResponse);
            Log.i(NAME, String.format("ResponseBody: %s", responseBody));

            HttpAuthState httpAuthState = mAuthenticateStateReference.get();
            if (httpAuthState != null) {
                int omErrorCode;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    boolean isEmptyResponseBody = StringUtil
                            .isNullOrEmpty(responseBody);
                    // The flag starts true when no regex is configured, so any 200 reply with a
                    // body is accepted without checking its content.
                    boolean matchedExpectedData = StringUtil.isNullOrEmpty(mResponseRegex);
                    // if there is a mResponseRegex for the click action
                    // verify
                    // success by checking if it matches the response
                    // body
                    if (!isEmptyResponseBody && !matchedExpectedData) {
                        matchedExpectedData = httpAuthState
                                .foundRegexMatch(responseBody, mResponseRegex);
                    }
                    // An empty 200 body is also accepted and only logged. In that case the regex
                    // is never applied.
                    if (isEmptyResponseBody || matchedExpectedData) {
                        if (isEmptyResponseBody) {
                            Log.e(NAME, "Response is empty!");
                        }
                        // login did not fail lets check if we are on the site
                        // or not.
                        httpAuthState.postAmIOnEvent(-1);
                        return;
                    }
                    else {
                        // response does not match the expected data
                        Log.e(NAME, "Response does not contain expected data");
                        omErrorCode = 22500;
                    }
                }
                else {
                    // The error trace is recorded only for non-200 codes; a regex mismatch on 200
                    // adds no trace.
                    httpAuthState.addErrorTrace(String.valueOf(httpResponse.getResponseCode()),
                            httpResponse.getResponseBody());
                    // The range includes both ends, so 400 and 600 map to 17510.
                    if ((responseCode >= 400) && (responseCode <= 600)) {
                        omErrorCode = 17510;
                    }
                    else {
                        omErrorCode = 17001;
                    }
                }
                httpAuthState.postAuthenticationFailed(omErrorCode);
            }
        }
    }
}
