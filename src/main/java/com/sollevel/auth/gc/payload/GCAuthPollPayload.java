/*
 * Holds the data for authentication polling: a poll URL fixed at construction, plus an optional
 * GIS message and a dynamic-password flag that setters fill in later.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.statemachine.OMPayload;

/**
 * Authentication polling payload
 */
public class GCAuthPollPayload extends OMPayload {
    /**
     * Stays null unless setGISMessage is called. When it is null, GCAuthPollState polls mPollURL
     * instead of processing a message.
     */
    private GISMessage mGISMessage;
    private final String mPollURL;
    /**
     * Defaults to false until setHasDynPassword sets it.
     */
    private boolean mHasDynPassword;

    public GCAuthPollPayload(String pollUrl) {
        this.mPollURL = pollUrl;
    }

    public GISMessage getGISMessage() {
        return mGISMessage;
    }

    public String getPollURL() {
        return mPollURL;
    }

    public boolean hasDynPassword() {
        return mHasDynPassword;
    }

    public void setGISMessage(GISMessage gISMessage) {
        mGISMessage = gISMessage;
    }

    public void setHasDynPassword(boolean hasDynPassword) {
        mHasDynPassword = hasDynPassword;
    }
}
