package com.sollevel.events;

/**
 * Carries a request and response of the FHIS web view, as a JSON string.
 */
public class OMFhisWebViewReqRespEvent extends OMEvent {

    private final String mReqResp;

    public OMFhisWebViewReqRespEvent(String reqResp) {
        mReqResp = reqResp;
    }

    public String getReqResp() {
        return mReqResp;
    }
}
