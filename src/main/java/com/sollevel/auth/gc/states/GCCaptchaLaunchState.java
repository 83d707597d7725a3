package com.sollevel.auth.gc.states;

import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.payload.GCCaptchaLaunchPayload;
import com.sollevel.auth.gis.states.CaptchaLaunchState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.statemachine.StateMachine;

/**
 * Captcha Launch State
 * In this state, Captcha is launched and captcha polling is started
 * with the GISMessage from the payload.
 */
public class GCCaptchaLaunchState extends CaptchaLaunchState {

    public GCCaptchaLaunchState(StateMachine sm) {
        super("GCCaptchaLaunchState: ", sm);

    }

    /**
     * Requires a GCCaptchaLaunchPayload. Its message is passed on unchanged in the poll event.
     */
    protected void initiateCaptchaPolling() {

        // get the captive portal URL information to continue captcha polling
        GISMessage gisInfo = ((GCCaptchaLaunchPayload) getPayload()).getGisInfo();

        GCCaptchaPollEvt pollEvt = new GCCaptchaPollEvt(gisInfo);
        pollEvt.setAccumulator(mAccumulator);
        postEvent(pollEvt);
    }

    /**
     * First step in launching captive portal server login and leads to captcha launch
     */
    @Override
    public void onEnter() {

        // The base launch runs first, so the captcha is launched before the poll event is posted.
        super.onEnter();

        initiateCaptchaPolling();
    }
}
