package com.sollevel.events;

/**
 * Carries the status the FHIS web view closed with.
 */
public class OMFhisWebViewStatusEvent extends OMEvent {

    private final int mErrorCode;

    public OMFhisWebViewStatusEvent(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
