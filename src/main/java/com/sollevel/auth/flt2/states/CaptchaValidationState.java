/*
 * Runs the FLT2 captcha validation step. On entry it POSTs the captcha session id and the session
 * id from the CaptchaValidationPayload to the validation API. It parses an HTTP 200 reply as a GIS
 * message and, if that message has a login URL, posts an AuthenticationEvent carrying that URL and
 * the user's credentials. A missing API or URL, any non-200 code, a transport error and a reply
 * without a login URL all take the same path: the result is added, then a
 * CaptchaValidationFailedEvent with code 26008 is posted. Each event it posts carries this state's
 * accumulator.
 */
package com.sollevel.auth.flt2.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.payload.AuthenticationPayload;
import com.sollevel.auth.flt2.payload.CaptchaValidationPayload;
import com.sollevel.auth.gis.states.GISState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Tells the provider's captcha validation service that the captcha of this session was solved.
 * Its reply is a GIS message whose login URL the authentication then posts the credentials to.
 */
public class CaptchaValidationState extends GISState
{
    private static final String NAME = "FLT2CaptchaValidationState: ";

    /**
     * The provider did not accept the captcha validation.
     */
    private static final int CAPTCHA_VALIDATION_FAILED = 26008;

    public CaptchaValidationState(StateMachine owner)
    {
        super(NAME, owner);
    }

    /**
     * Adds the authentication result first, then posts the failure with this state's accumulator,
     * so the handler of the failure sees that same accumulator.
     */
    private void notifyValidationFailed(int errorCode)
    {
        addAuthenticationResult(errorCode, "0");
        StateMachineEvent event = new CaptchaValidationFailedEvent(errorCode);
        event.setAccumulator(mAccumulator);
        super.postEvent(event);
    }

    /**
     * Reached only on HTTP 200. The response is added to the login accumulator before parsing, so
     * a reply that cannot be parsed is still kept.
     */
    private void processValidationResponse(CaptchaValidationPayload payload, HttpResponse response)
    {
        addFLT2ResponseDataToLoginAccumulator("captchavalidation", response);
        GISMessage message = new GisUtil(TAG).getGISInfo(response.getResponseBody());
        // A null message and an empty login URL both leave nowhere to post the credentials.
        if (message == null || StringUtil.isNullOrEmpty(message.getLoginURL()))
        {
            Log.e(TAG, CLASS_NAME, "no login URL in the captcha validation reply");
            notifyValidationFailed(CAPTCHA_VALIDATION_FAILED);
            return;
        }

        // The login and abort URLs come from the reply, while the server and TLS protocols come
        // from the payload; allowedInSecureLogin is passed as false.
        AuthenticationPayload authPayload = new AuthenticationPayload(payload.getOriginatingServer(), message.getLoginURL(),
                message.getAbortLoginURL(), payload.getTlsProtocols(), false);
        authPayload.setUserCreds(payload.getUsername(), payload.getPassword(), false);
        StateMachineEvent event = new AuthenticationEvent(authPayload);
        event.setAccumulator(mAccumulator);
        super.postEvent(event);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        final CaptchaValidationPayload payload = (CaptchaValidationPayload) getPayload();
        AuthService.Api validationApi = payload.getCaptchaValidationApi();
        // Fails at once, without a request, when there is no API or it has no URL.
        if (validationApi == null || StringUtil.isNullOrEmpty(validationApi.url))
        {
            Log.e(TAG, CLASS_NAME, "no captcha validation API");
            notifyValidationFailed(CAPTCHA_VALIDATION_FAILED);
            return;
        }

        // Falls back to the default user agent when the API names none.
        String userAgent = StringUtil.isNullOrEmpty(validationApi.userAgent) ? Constants.USER_AGENT : validationApi.userAgent;
        // Both ids are form-encoded, and a null id is sent as an empty value: a jsessionid of "a
        // b" and a null session id give "jsessionid=a+b&sessionId=".
        String postData = "jsessionid=" + URLEncoder.encode(StringUtil.null2Empty(payload.getJSessionId()))
                + "&sessionId=" + URLEncoder.encode(StringUtil.null2Empty(payload.getIpassSessionId()));
        // The URL is recorded before the request, so it is logged even when the request fails.
        super.addLeafAccumulator(new OMLeafAccumulator("CaptchaValidationURL", validationApi.url));

        // 1 = POST
        new HttpFactory().getApacheInstance(userAgent, payload.getTlsProtocols())
                .sendHttpRequest(validationApi.url, 1, postData, new AsyncHttpHandler()
        {
            @Override
            public void onSuccess(HttpResponse response)
            {
                // Only 200 counts. A 204 or 302 that reaches onSuccess still fails with 26008
                // after its response is recorded.
                if (response.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    processValidationResponse(payload, response);
                }
                else
                {
                    Log.e(TAG, CLASS_NAME, String.format("captcha validation failed: HTTP code = %d", response.getResponseCode()));
                    addFLT2ResponseDataToLoginAccumulator("captchavalidation", response);
                    notifyValidationFailed(CAPTCHA_VALIDATION_FAILED);
                }
            }

            @Override
            public void onError(HttpResponse response)
            {
                // A transport error is logged and recorded the same way as a non-200 code.
                Log.e(TAG, CLASS_NAME, String.format("captcha validation error: code = %d", response.getResponseCode()));
                addFLT2ResponseDataToLoginAccumulator("captchavalidation", response);
                notifyValidationFailed(CAPTCHA_VALIDATION_FAILED);
            }
        });
    }
}
