/*
 * Base for connection states that wait on authenticator results. While the state is active, it
 * subscribes a receiver to OMAuthenticatorEvent on EventCenter. Each event's AuthNotification is
 * handed to execute and dispatched by its runtime type to one abstract hook that a subclass
 * implements. Leaving the state unsubscribes the receiver and then closes the authenticators
 * through AuthenticatorFactory.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.devicescape.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;

abstract class AuthenticationState extends ConnectionState {

    private AuthenticatorEventReceiver mEventReceiver;

    AuthenticationState(String stateName, ConnectionManagerSM connMgrSM) {
        super(stateName, connMgrSM);
    }

    /**
     * Each hook receives only notifications whose runtime type matched its branch in
     * processAuthResult.
     */
    protected abstract void onDSAuthNotification(DSAuthNotification notification);

    protected abstract void onGisAuthNotification(GisAuthNotification notification);

    protected abstract void onCaptchaNotification(CaptchaNotification notification);

    protected abstract void onFHISAuthNotification(FHISAuthNotification notification);

    protected abstract void onFLT1AuthNotification(FLT1AuthNotification notification);

    protected abstract void onFLT2AuthNotification(FLT2AuthNotification notification);

    protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification notification);

    protected abstract void onPRP1AuthNotification(PRPAuthNotification notification);

    @Override
    public void onEnter() {

        super.onEnter();
        registerAuthenticatorEvents();

    }

    /**
     * Unsubscribes before closing the authenticators, and runs both before super.onExit, so the
     * receiver is already gone when the base exit logic runs.
     */
    @Override
    public void onExit() {
        unregisterAuthenticatorEvents();
        closeAuthenticators();
        super.onExit();

    }

    private void closeAuthenticators() {
        AuthenticatorFactory.closeAuthenticators();
    }

    /**
     * Dispatches to the first matching instanceof branch, so order matters if one notification
     * type extends another listed later. A null notification is logged, matches no branch and is
     * dropped; an unlisted type is dropped without a log.
     */
    private void processAuthResult(AuthNotification authNotification) {

        if (authNotification == null) {
            Log.e(TAG, "error processing auth result");
        }

        if (authNotification instanceof GisAuthNotification) {

            onGisAuthNotification((GisAuthNotification)authNotification);

        } else if (authNotification instanceof DSAuthNotification) {

            onDSAuthNotification((DSAuthNotification)authNotification);

        } else if (authNotification instanceof CaptchaNotification) {

            onCaptchaNotification((CaptchaNotification)authNotification);

        } else if (authNotification instanceof FHISAuthNotification) {

            onFHISAuthNotification((FHISAuthNotification)authNotification);

        } else if (authNotification instanceof FLT1AuthNotification) {

            onFLT1AuthNotification((FLT1AuthNotification)authNotification);

        }  else if (authNotification instanceof FLT2AuthNotification) {

            onFLT2AuthNotification((FLT2AuthNotification)authNotification);

        }  else if (authNotification instanceof FHIS2AuthNotification) {

            onFHIS2AuthNotification((FHIS2AuthNotification) authNotification);

        }  else if (authNotification instanceof PRPAuthNotification) {

            onPRP1AuthNotification((PRPAuthNotification)authNotification);
        }

    }

    /**
     * The null check means repeated calls subscribe only one receiver;
     * unregisterAuthenticatorEvents resets the field so the next onEnter subscribes again.
     */
    private final void registerAuthenticatorEvents() {

        if (mEventReceiver == null) {

            mEventReceiver = new AuthenticatorEventReceiver();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, mEventReceiver);

            Log.i(TAG, "registered for authenticator events");
        }

    }

    private void unregisterAuthenticatorEvents() {

        if (mEventReceiver != null) {

            EventCenter.getInstance().unsubscribe(mEventReceiver);
            mEventReceiver = null;

            Log.i(TAG, "unregistered for authenticator events");
        }

    }


    /**
     * Passes processAuthResult through execute instead of running it inside onEvent, so the hooks
     * run wherever execute schedules work.
     */
    private class AuthenticatorEventReceiver extends OMEventReceiver <OMAuthenticatorEvent> {

        @Override
        public void onEvent(final OMAuthenticatorEvent event) {

                execute(new Runnable() {
                    public void run() {

                        AuthNotification authNotification = event.getAuthNotification();
                        processAuthResult(authNotification);

                    }
                });

        }

    }


}
