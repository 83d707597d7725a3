/*
 * Extends the base authenticator state machine with a captcha stage. Lookup leads to
 * authentication, authentication can launch a captcha, the captcha is polled, and a successful
 * captcha moves into an authentication poll that ends in the done state. States are built in
 * createStates and wired in initializeTransitionTable. Events specific to the captcha stage are
 * intercepted in onEvent, where each handler mostly turns the event into a notification for the
 * connection manager. Any other event class is handed to the parent's onEvent.
 */
package com.sollevel.auth.gc;

import android.content.Context;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ICaptchaAuthenticator;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gc.payload.GCCaptchaPollPayload;
import com.sollevel.auth.gc.states.GCAuthPollState;
import com.sollevel.auth.gc.states.GCAuthenticateState;
import com.sollevel.auth.gc.states.GCCaptchaLaunchState;
import com.sollevel.auth.gc.states.GCCaptchaPollingState;
import com.sollevel.auth.gc.states.GCLookupState;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.states.CaptchaDoneState;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * GC Authenticator, responsible for handling captcha based redirects.
 * It extends the GISAuthenticator and adds the captcha launch and poll states.
 */
public class GCAuthenticator extends GISAuthenticator implements ICaptchaAuthenticator
{
    private static final String TAG = "GCAuthenticator";
    
    protected GCCaptchaLaunchState mCaptchaLaunchState;
	protected GCCaptchaPollingState mCaptchaPollState;
	protected CaptchaDoneState mCaptchaDoneState;
    /**
     * Static, so it holds the context of the most recently constructed instance and is shared by
     * all instances; onCaptchaPoll reads the configuration through it.
     */
    private static Context mContext;
	protected GCAuthPollState mAuthPollState;
	
    public GCAuthenticator(Context context)
    {
        super(context, TAG, TAG);
        GCAuthenticator.mContext = context;
    }

    // replaces the lookup and authenticate states of the parent with the GC ones
	@Override
    protected void createStates()
    {
        // The parent builds its states first; the lookup and authenticate fields are then
        // overwritten, so the transitions below refer to the GC versions.
        super.createStates();
    	mLookupState = new GCLookupState(this);
    	mAuthenticateState = new GCAuthenticateState(this);
        mCaptchaLaunchState = new GCCaptchaLaunchState(this);
        mCaptchaPollState = new GCCaptchaPollingState(this);
        mCaptchaDoneState = new CaptchaDoneState(this);
        mAuthPollState = new GCAuthPollState(this);	
    }

    @Override
    public String getOwnerName()
    {
        return TAG;
    }

    @Override
    protected void initializeTransitionTable()
    {
    	// normal transitions through the path
        addTransition(LookupEvt.class, mIdleState, mLookupState);
        addTransition(LookupFailedEvt.class, mLookupState, mIdleState);
        addTransition(AuthenticateEvt.class, mLookupState, mAuthenticateState);
        addTransition(AuthSuccessEvt.class, mLookupState, mDoneAuthenticatingState);
        addTransition(GCCaptchaLaunchEvt.class, mAuthenticateState, mCaptchaLaunchState);
        addTransition(GCCaptchaPollEvt.class, mCaptchaLaunchState, mCaptchaPollState);
        addTransition(CaptchaFailureEvt.class, mCaptchaPollState, mIdleState);
        addTransition(GCCaptchaSuccessEvt.class, mCaptchaPollState, mAuthPollState);
        addTransition(AuthSuccessEvt.class, mAuthPollState, mDoneAuthenticatingState);
        addTransition(AuthFailureEvt.class, mAuthPollState, mIdleState);
        addTransition(LogoffEvt.class, mDoneAuthenticatingState, mLoggingOutState);
        addTransition(LogoffDoneEvt.class, mLoggingOutState, mIdleState);
        // The mAnyState rows wire exit, authentication failure and logoff from the wildcard source
        // state rather than from one named state.
        addTransition(ExitEvt.class, mAnyState, mExitState);
        addTransition(AuthFailureEvt.class, mAnyState, mIdleState);
        addTransition(LogoffEvt.class, mAnyState, mLoggingOutState);
        
        // Lets a captcha poll that reports authentication success go straight to the done state,
        // skipping the authentication poll.
        addTransition(AuthSuccessEvt.class, mCaptchaPollState, mDoneAuthenticatingState);

        // Values are in whatever units setStateTimeout expects; the captcha poll gets 300, six
        // times the 50 given to authenticate and auth poll.
        setStateTimeout(mAuthenticateState, 50); 
        setStateTimeout(mAuthPollState, 50);
        setStateTimeout(mCaptchaPollState, 300);
    }

    @Override
    protected boolean onEvent(StateMachineEvent evt)
    {
        // Dispatch compares exact classes with equals, so a subclass of any of these events is not
        // matched here and goes to the parent instead.
        Class clsAnEvt = evt.getClass();

        if( clsAnEvt.equals(GCCaptchaLaunchEvt.class))
        {
            // All five handlers return true, so these events are reported as handled without
            // calling the parent.
            return onCaptchaLaunch((GCCaptchaLaunchEvt) evt);
        }
        else if( clsAnEvt.equals(GCCaptchaPollEvt.class))
        {
            return onCaptchaPoll((GCCaptchaPollEvt) evt);
        }
        else if( clsAnEvt.equals(GCCaptchaSuccessEvt.class))
        {
             return onCaptchaSuccess((GCCaptchaSuccessEvt) evt);
        }
        else if( clsAnEvt.equals(CaptchaFailureEvt.class) )
        {
             return onCaptchaFailure((CaptchaFailureEvt) evt);
            
        }
        else if( clsAnEvt.equals(CloseCaptchaEvent.class))
        {
        	return onCloseCaptchaEvent((CloseCaptchaEvent) evt);
        }
        else
            return super.onEvent(evt);
    }

	private boolean onCaptchaFailure(CaptchaFailureEvt evt)
	{
		// Defaults to closing the captcha; only error code 20002 switches the notification to
		// Timeout.
		CaptchaNotification.CaptchaState captchaState = CaptchaNotification.CaptchaState.CloseCaptcha;
		
		if(evt.getErrorCode() == 20002)
			captchaState = CaptchaNotification.CaptchaState.Timeout;
		
		// The connection manager gets two notifications in order: the captcha state change first,
		// then the auth result with the post-authentication AmIOn flag set.
		notifyConnectionManager(new CaptchaNotification(captchaState));
        
		// report the failure with the original error code
        GisAuthNotification notif = new GisAuthNotification(evt.getErrorCode());
        notif.setPerformPostAuthAmIOn(true);
        notifyConnectionManager(notif);
		return true;
	}
	
    private boolean onCaptchaLaunch(GCCaptchaLaunchEvt evt)
    {
        Log.logDiagInfoEx(TAG,
                String.format("Captcha landing page: %s", evt.getCaptchaURL()));

        CaptchaNotification notif = new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
        notif.setCaptchaUrl(evt.getCaptchaURL());

        notifyConnectionManager(notif);
        return true;
    }

    private boolean onCaptchaPoll(GCCaptchaPollEvt evt)
    {
        GCCaptchaPollPayload payload = (GCCaptchaPollPayload) evt.getPayload();
        // Only the first AmIOn entry from the configuration is attached to the poll payload; with
        // an empty list the payload is left untouched.
        ArrayList<AmIOnEntry> amIOnList = Config.getInstance(mContext).getAmIOnList();
        if(amIOnList.size() > 0)
        {
           payload.setAmIOnEntry(amIOnList.get(0));
        }
        Log.logDiagInfoEx(TAG,
                "Starting Captcha poll");
        return true;
    }

    private boolean onCaptchaSuccess(GCCaptchaSuccessEvt evt)
    {
        Log.logDiagInfoEx(TAG,
                "Captcha page validation success");
        
        // Copies the authenticator's dynamic-password flag onto the event before the connection
        // manager is told the captcha succeeded.
        evt.setHasDynPassword(mHasDynamicPwd);
        
        notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess));

        return true;
    }
    
    private boolean onCloseCaptchaEvent(CloseCaptchaEvent evt)
    {
    	// Forwards whatever captcha state the event carries, without mapping it.
    	notifyConnectionManager(new CaptchaNotification(evt.getCaptchaState()));
    	return true;
    }

    @Override
    public void resetCaptchaPollCounter()
    {
    	// Locks on this authenticator so concurrent reset calls run one at a time.
    	synchronized(this)
    	{
    	  mCaptchaPollState.resetCaptchaPollCounter();
    	  Log.i(TAG,"GC captcha poll counter reset");
        }
    }
}
