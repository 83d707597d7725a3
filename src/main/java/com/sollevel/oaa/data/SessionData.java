/*
 * Groups everything kept for one session under Gson key names: the auth request, the session stop
 * request, the dialer details and a creation time in milliseconds. No constructor is declared, so
 * a new instance starts with null references and a creation time of zero until the setters fill
 * them.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class SessionData implements NonObfuscateable {

    /**
     * The nested objects are serialized as JSON objects under these keys, so one session entry can
     * carry an auth request, a stop request, or both.
     */
    @SerializedName("authrequestparams")
    private AuthRequestParams authRequestParams;
    @SerializedName("dialercounter")
    private String dialerCounter;
    @SerializedName("dialerid")
    private String dialerId;
    @SerializedName("sessionid")
    private String sessionId;
    @SerializedName("sessionstoprequestparams")
    private SessionStopRequestParams sessionStopRequestParams;
    /**
     * Kept as a long millisecond count; an instance whose setter was never called holds 0 here.
     */
    @SerializedName("timecreatedinms")
    private long timeCreatedInMs;

    public AuthRequestParams getAuthRequestParams() {
        return authRequestParams;
    }

    public String getDialerCounter() {
        return dialerCounter;
    }

    public String getDialerId() {
        return dialerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionStopRequestParams getSessionStopRequestParams() {
        return sessionStopRequestParams;
    }

    public void setAuthRequestParams(AuthRequestParams authRequestParams) {
        this.authRequestParams = authRequestParams;
    }

    public void setDialerCounter(String dialerCounter) {
        this.dialerCounter = dialerCounter;
    }

    public void setDialerId(String dialerId) {
        this.dialerId = dialerId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionStopRequestParams(SessionStopRequestParams sessionStopRequestParams) {
        this.sessionStopRequestParams = sessionStopRequestParams;
    }

    public void setTimeCreatedInMs(long timeCreatedInMs) {
        this.timeCreatedInMs = timeCreatedInMs;
    }
}
