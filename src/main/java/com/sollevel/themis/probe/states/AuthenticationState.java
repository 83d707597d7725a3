/*
 * Base for probe states that react to authenticator results. Entering the state subscribes a
 * receiver for OMAuthenticatorEvent, and exiting unsubscribes it and then closes all
 * authenticators. Each received event is handed to the state machine's execute, and the
 * notification is then dispatched by its runtime type to one of five abstract hooks that
 * subclasses implement.
 */
package com.sollevel.themis.probe.states;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.devicescape.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.themis.probe.ThemisProbeSM;
import com.sollevel.util.Log;

public abstract class AuthenticationState extends AbstractState
{
    /**
     * Kept with its concrete type so that execute can delegate to the machine.
     */
    private ThemisProbeSM mThemisProbeSM;

    // authentication receiver
    protected AuthenticatorEventReceiver mEventReceiver;

    public AuthenticationState(String stateName, ThemisProbeSM sm)
    {
        super(stateName, sm);
        mThemisProbeSM = sm;
    }

    private void processAuthResult(AuthNotification authNotification)
    {
        // A null notification is logged, and because it matches none of the instanceof checks, no
        // hook is called.
        if(authNotification == null)
            Log.e(TAG , "error processing auth result");

        // The checks run in this order and the first match wins. A notification of any other type
        // is silently ignored.
        if (authNotification instanceof GisAuthNotification)
        {
            onGisAuthNotification((GisAuthNotification) authNotification);
        }
        else if (authNotification instanceof DSAuthNotification)
        {
            onDSAuthNotification((DSAuthNotification) authNotification);
        }
        else if (authNotification instanceof CaptchaNotification)
        {
            onCaptchaNotification((CaptchaNotification) authNotification);
        }
        else if (authNotification instanceof FHISAuthNotification)
        {
            onFHISAuthNotification((FHISAuthNotification) authNotification);
        }
        else if (authNotification instanceof FHIS2AuthNotification)
        {
            onFHIS2AuthNotification((FHIS2AuthNotification) authNotification);
        }
    }

    protected abstract void onCaptchaNotification(CaptchaNotification authNotification);
    protected abstract void onGisAuthNotification(GisAuthNotification authNotification);
    protected abstract void onDSAuthNotification(DSAuthNotification authNotification);
    protected abstract void onFHISAuthNotification(FHISAuthNotification authNotification);
    protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification authNotification);

    /**
     * Delegates to the factory's static close. onExit calls this after unsubscribing, and
     * subclasses may override it.
     */
    protected void closeAuthenticators()
    {
        AuthenticatorFactory.closeAuthenticators();
    }

    /**
     * The receiver routes every authenticator event through here, so the hooks run from work
     * submitted to the state machine rather than directly inside the event callback.
     */
    public void execute(Runnable r)
    {
        mThemisProbeSM.execute(r);
    }

    @Override public void onEnter()
    {
        super.onEnter();
        registerAuthenticatorEvents();
    }

    @Override public void onExit()
    {
        // The receiver is removed before the authenticators are closed, so the hooks stop being
        // fed before closing starts.
        unregisterAuthenticatorEvents();
        closeAuthenticators();
        super.onExit();
    }

    protected final void registerAuthenticatorEvents()
    {
        // The null check makes repeated registration a no-op, and unregistering sets the field
        // back to null, so one enter-exit cycle subscribes exactly once.
        if (mEventReceiver == null)
        {
            mEventReceiver = new AuthenticatorEventReceiver();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, mEventReceiver);
            Log.i(TAG, "registered for authenticator events");
        }
    }

    protected final void unregisterAuthenticatorEvents()
    {

        if (mEventReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mEventReceiver);
            mEventReceiver = null;
            Log.i(TAG, "unregistered for authenticator events");
        }
    }

    private class AuthenticatorEventReceiver extends OMEventReceiver<OMAuthenticatorEvent>
    {

        @Override
        public void onEvent(final OMAuthenticatorEvent event)
        {
            // The event parameter is final so the runnable can capture it and read its
            // notification when the machine runs the task.
            execute(new Runnable()
            {
                public void run()
                {
                    AuthNotification authNotification = event.getAuthNotification();
                    processAuthResult(authNotification);
                }
            });
        }
    }
}
