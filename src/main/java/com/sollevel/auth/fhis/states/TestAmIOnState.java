/*
 * Checks, with timed retries, whether the device is online after a login attempt, and reports the
 * result as an event. On entry it captures the lookup URL, the list of expected AmIOn responses,
 * the accumulator and the error code from the payload. It then fetches the URL, following both
 * HTTP and HTML redirects. A body that contains any expected response string ends the test, with
 * the incoming code mapped to a result code. A mismatch retries after a delay until the shared
 * attempt counter reaches 6. A failed request retries until the counter reaches 2. The final
 * outcome is recorded as an authentication result and posted as a TestAmIOnResultEvt.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.payload.TestAmIOnReqPayload;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class TestAmIOnState extends FHISState {
    /**
     * Passed as the last argument of every sendHttpRequest call.
     */
    private static final int HTTP_TIMEOUT = 10;
    private String mLookupUrl;
    private ArrayList<AmIOnEntry> mAmIOnList;
    private OMAccumulator mFhisAccumulator;
    /**
     * Counts attempts across retries and is shared by the mismatch and error limits. Example:
     * attempt 1 mismatches (counter 1) and retries, then attempt 2 fails with an error (counter
     * 2), which meets the error limit and ends the test.
     */
    private int mAmIOnCounter;

    public TestAmIOnState(StateMachine stateMachine) {
        this("FHISTestAmIOnState: ", stateMachine);
    }

    public TestAmIOnState(String name, StateMachine stateMachine) {
       super(name, stateMachine);
    }

    /**
     * Only 22000 is recorded as "1". Every other code, including 22100, 22200 and 22300, is
     * recorded as "0".
     */
    private void notifyTestAmIOnResult(int errCode) {
        // if errCode is login success (22000) add success result in result list
        // else add failure result
        addAuthenticationResult(errCode,
                (errCode == 22000 ? "1"
                        : "0"));
        TestAmIOnResultEvt testAmIOnResultEvt = new TestAmIOnResultEvt(errCode);
        testAmIOnResultEvt.setAccumulator(mFhisAccumulator);
        postEvent(testAmIOnResultEvt);
    }

    private void startTestAmIOn(final int errorCode) {
        Log.i(TAG, CLASS_NAME, "startTestAmIOn: errorCode = ", errorCode);
        // The counter is incremented before the request, so the first attempt counts as 1.
        mAmIOnCounter += 1;
        // Enable support to Html redirect after login.
        HttpFactory httpFactory = new HttpFactory();
        OMHttpClient httpClient = httpFactory.getApacheInstance("");
        httpClient.setAllowHtmlRedirect(true);
        // Both redirect kinds must be followed, because the lookup may pass through a login or
        // redirect page before reaching the real content.
        httpClient.setFollowHttpRedirects(true);

        httpClient.sendHttpRequest(mLookupUrl, 0, null,
                new AsyncHttpHandler() {
                    @Override
                    public void onSuccess(HttpResponse httpResponse) {
                        Log.d(TAG, CLASS_NAME, "AmIon success");
                        String responseBodyExpected = null;
                        String responseBodyObserved = httpResponse
                                .getResponseBody();

                        // A missing body or missing list goes through onError, so it consumes
                        // attempts under the error limit of 2, not the mismatch limit of 6.
                        if (responseBodyObserved == null || mAmIOnList == null) {
                            onError(httpResponse);
                            return;
                        }
                        if (responseBodyObserved != null) {
                            // response is expected to be non-null for amion
                            // verification
                            if (mAmIOnList != null) {
                                boolean found = false;
                                // Entries are tried in list order and the first one found ends the
                                // loop.
                                for (int i = 0; i < mAmIOnList.size(); i++) {
                                    AmIOnEntry responseData = mAmIOnList.get(i);
                                    responseBodyExpected = responseData.getResponse();
                                    // This is a plain substring test, not a regex match.
                                    if (responseBodyObserved.contains(responseBodyExpected)) {
                                        // Maps the incoming code to a result: -1 gives 22000,
                                        // 22101 gives 22100, 22201 gives 22200, and 22301 gives
                                        // 22300.
                                        if (errorCode == -1) {
                                            notifyTestAmIOnResult(22000);
                                            Log.i(TAG, CLASS_NAME,
                                                    "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
                                                    22000);
                                        }
                                        else if (errorCode == 22101) {
                                            notifyTestAmIOnResult(22100);
                                            Log.i(TAG, CLASS_NAME,
                                                    "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
                                                    22100);
                                        }
                                        else if (errorCode == 22201) {
                                            notifyTestAmIOnResult(22200);
                                            Log.i(TAG, CLASS_NAME,
                                                    "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
                                                    22200);
                                        }
                                        else if (errorCode == 22301) {
                                            notifyTestAmIOnResult(22300);
                                            Log.i(TAG, CLASS_NAME,
                                                    "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
                                                    22300);
                                        }
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    // we found AmIOn match so no need to retry,
                                    // simply return.
                                    return;
                                }
                                else {
                                    // valid response but not right
                                    // content we are expecting,
                                    Log.d(TAG, CLASS_NAME,
                                            "onSuccess - " + "responsebody do not match retry");

                                    // With 6 as the limit, a run of mismatches alone allows at
                                    // most six requests, spaced by this delay.
                                    final int HTTP_DELAY_BEFORE_RETRY = 3000; // retry
                                    // interval for
                                    // amion request

                                    if (mAmIOnCounter >= 6) {
                                        // We tried 6 times and failed to
                                        // verify the HTTP response
                                        if (errorCode == -1) {
                                            // When there was no earlier error (-1), exhausting the
                                            // retries reports 22005. Otherwise the code passed in
                                            // is reported unchanged.
                                            notifyTestAmIOnResult(22005);
                                        }
                                        else {
                                            // if error code is set, then notify
                                            // this error.
                                            notifyTestAmIOnResult(errorCode);
                                        }
                                    }
                                    else {
                                        // The retry carries the same errorCode, so the final
                                        // mapping stays the same across attempts.
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startTestAmIOn(errorCode);
                                            }
                                        }, HTTP_DELAY_BEFORE_RETRY);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(HttpResponse httpResponse) {
                        final int HTTP_DELAY_BEFORE_RETRY = 3000; // retry
                        // interval for
                        // amion request

                        // after 3 seconds
                        if (mAmIOnCounter >= 2) {
                            // We tried 2 times and failed to
                            // connect to the
                            // connection still did not stay on
                            Log.d(TAG, CLASS_NAME, "AmIon fail");
                            if (errorCode == -1) {
                                notifyTestAmIOnResult(22005);
                            }
                            else {
                                // if error code is set, then notify this error.
                                notifyTestAmIOnResult(errorCode);
                            }
                        }
                        else {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startTestAmIOn(errorCode);
                                }
                            }, HTTP_DELAY_BEFORE_RETRY);
                        }
                    }
                }, false, HTTP_TIMEOUT);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Resetting the counter lets each entry into the state get the full retry budget.
        mAmIOnCounter = 0;
        mLookupUrl = getLookUpUrl();
        mAmIOnList = getAmIOnList();
        mFhisAccumulator = getFhisAccumulator();
        // The payload must be a TestAmIOnReqPayload or the cast throws. Its error code is the code
        // that the results are mapped from.
        TestAmIOnReqPayload payload = (TestAmIOnReqPayload) getPayload();
        int errorCode = payload.getmErrorCode();
        startTestAmIOn(errorCode);
    }
}
