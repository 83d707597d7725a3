/*
 * Authentication polling state. On entry it resets the base state. If its GCAuthPollPayload
 * already holds a GISMessage, it passes that message straight to processGISInfo; otherwise it
 * starts polling the payload's poll URL. On any failure, including a timeout, it first posts a
 * CloseCaptchaEvent so the captcha browser window is closed, then uses the base failure handling.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gc.payload.GCAuthPollPayload;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.states.AuthenticateState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachine;

/**
 * State which monitors the authentication process on the GIS
 */
public class GCAuthPollState extends AuthenticateState {

    public GCAuthPollState(StateMachine sm) {
        super("GCAuthPollState: ", sm);
    }

    /*
     * Start polling the URL carried by the payload
     */
    private void startPolling() {
        // Sets the polling flag and stores the payload's poll URL in mPollUrl before handing the
        // URL to the base polling routine.
        mPolling = true;
        mPollUrl = ((GCAuthPollPayload)getPayload()).getPollURL();

        super.continuePolling(mPollUrl);
    }

    /**
     * Handle authentication failure
     * @param fatalError
     */
    @Override
    protected void handleAuthFailure(int fatalError) {

       // need to get browser window closed
        postEvent(new CloseCaptchaEvent(CaptchaNotification.CaptchaState.CloseCaptchaLoginFail));

        super.handleAuthFailure(fatalError);
    }

    @Override
    public void onEnter() {

        super.reset();
        GISMessage gisMessage = null;
        if (getPayload() != null && getPayload() instanceof GCAuthPollPayload) {
            gisMessage = ((GCAuthPollPayload) getPayload()).getGISMessage();
        }

        if (gisMessage != null) {
            Log.i(TAG, CLASS_NAME, "Processing GISMessage from CaptchaPoll state");

            super.processGISInfo(gisMessage);
        } else {
            /* alternatively start polling */
            startPolling();
        }

    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        Log.e(TAG, CLASS_NAME, "GIS authentication timeout occurred!");

        // The timeout goes through the overridden handleAuthFailure, so the captcha window is
        // closed as well as code 17504 being reported.
        handleAuthFailure(17504);
    }
}
