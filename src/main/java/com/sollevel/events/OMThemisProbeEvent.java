/*
 * Describes one Themis probe of a WiFiNetwork. The network, authentication method, OMAccumulator
 * and session id are fixed at construction. The completion type and the ThemisAPResponse are
 * filled in later through setters, and both getters return null until those setters run.
 */
package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.themis.ThemisAPResponse;

/**
 * Event describing the progress of a Themis probe.
 */
public class OMThemisProbeEvent extends OMEvent {

    /**
     * The stages a probe can report, set on an event through setCompletionType.
     */
    public enum ProbeCompletionType {
        STARTED, ASSOCIATED, SUCCESSFUL, FAILED, ABORTED
    }

    private final OMAccumulator mAccumulator;
    private final WiFiNetwork mProbingNetwork;
    private final String mSessionId;
    private final EnumAuthenticationMethod mAuthMethod;
    /**
     * These two fields are not final. An event passed between readers can show different values
     * before and after the setters are called.
     */
    private ThemisAPResponse mThemisAPResponse;
    private ProbeCompletionType mCompletionType;

    public OMThemisProbeEvent(WiFiNetwork probingNetwork, EnumAuthenticationMethod authMethod, OMAccumulator accumulator) {
        // Passes an empty string as the session id, so events built this way never return null
        // from getSessionId.
        this(probingNetwork, authMethod, accumulator, "");
    }

    public OMThemisProbeEvent(WiFiNetwork probingNetwork, EnumAuthenticationMethod authMethod, OMAccumulator accumulator, String sessionId) {
        mAccumulator = accumulator;
        mProbingNetwork = probingNetwork;
        mAuthMethod = authMethod;
        mSessionId = sessionId;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return mAuthMethod;
    }

    public ProbeCompletionType getCompletionType() {
        return mCompletionType;
    }

    public WiFiNetwork getProbingNetwork() {
        return mProbingNetwork;
    }

    public String getSessionId() { return mSessionId; }

    public ThemisAPResponse getThemisAPResponse() {
        return mThemisAPResponse;
    }

    public void setCompletionType(ProbeCompletionType completionType) {
        mCompletionType = completionType;
    }

    public void setThemisAPResponse(ThemisAPResponse response) {
        mThemisAPResponse = response;
    }

}
