/*
 * Event for a successful captcha step. The constructor wraps the poll URL in a GCAuthPollPayload,
 * and both setters forward their values into that same payload so that the authentication polling
 * state can read them.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GCAuthPollPayload;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.util.GISMessage;

/**
 * Captcha success event carrying the authentication polling payload.
 */
public class GCCaptchaSuccessEvt extends CaptchaSuccessEvt {
    public GCCaptchaSuccessEvt(String pollUrl) {
        super("GCCaptchaSuccessEvt");

        // The setters below cast mPayload back to GCAuthPollPayload, so it must stay that type.
        mPayload = new GCAuthPollPayload(pollUrl);

    }

    public void setGISMessage(GISMessage gisMessage) {
        ((GCAuthPollPayload)mPayload).setGISMessage(gisMessage);
    }

    public void setHasDynPassword(boolean hasDynPassword) {
        ((GCAuthPollPayload)mPayload).setHasDynPassword(hasDynPassword);
    }
}
