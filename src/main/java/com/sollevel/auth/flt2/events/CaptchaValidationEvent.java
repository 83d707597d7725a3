package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.CaptchaValidationPayload;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Session id and originating server are fixed at construction. The setters fill the remaining
 * payload fields afterwards, and each casts mPayload to the CaptchaValidationPayload the
 * constructor installed.
 */
public class CaptchaValidationEvent extends StateMachineEvent {

    /**
     * jSessionId and the session id given to setSessionId are kept as separate payload values.
     */
    public CaptchaValidationEvent(String jSessionId, String originatingServer) {
    	super("CaptchaValidationEvent");
    	mPayload =  new CaptchaValidationPayload(jSessionId, originatingServer);
    }

    /**
     * set the api objects for the Captcha Request and Validate services
     * @param captchaRequestApi
     * @param captchaValidationApi
     */
    public void setCaptchaValidationParams(AuthService.Api captchaRequestApi, AuthService.Api captchaValidationApi)
    {
    	((CaptchaValidationPayload)mPayload).setCaptchaValidationParams(captchaRequestApi, captchaValidationApi);
    }

    /**
     * set the creds for the FLT2 authentication
     *
     * @param userName
     * @param password
     */
    public void setCreds(String userName, String password)
    {
    	((CaptchaValidationPayload) mPayload).setCreds(userName, password);
    }

    /**
     * set the session id
     * @param ipassSessionId
     */
    public void setSessionId(String ipassSessionId)
    {
        ((CaptchaValidationPayload) mPayload).setIpassSessionId(ipassSessionId);
    }

    /**
     * set the TLS protocols to use for the https connection
     * @param tlsProtocols
     */
    public void setTlsProtocols(String[] tlsProtocols)
    {
        ((CaptchaValidationPayload) mPayload).setTlsProtocols(tlsProtocols);
    }
}
