/*
 * Runs the captcha step of an authentication state machine: on entry it subscribes a receiver for
 * captcha result events and launches the captcha with the payload's network name and the owner's
 * visibility, foreground and user-initiated flags. A success result posts a validation event
 * carrying the payload's session id and originating server. A failure result, a timeout result or
 * the state's own timeout records the error code in the accumulator and posts a validation-failed
 * event. On exit the receiver is unsubscribed and the captcha notification dismissed.
 */
package com.sollevel.auth.flt2.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.flt2.FLT2Authenticator;
import com.sollevel.auth.flt2.events.CaptchaResultEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.payload.CaptchaLaunchPayload;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Log;
import com.sollevel.util.TimeUtil;
import com.renberen.captcha.CaptchaLauncher;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Captcha Display state. 
 */
public class CaptchaDisplayState extends AbstractState
{
    private static final String NAME = "FLT2CaptchaDisplayState";
    /**
     * Created once in the constructor and reused on every entry into this state.
     */
    private CaptchaLauncher mCaptchaLauncher;
    /**
     * Replaced with a new receiver on each entry and unsubscribed on exit, so only the current
     * visit hears captcha results.
     */
    private CaptchaResultReceiver mCaptchaResultReceiver;
    
    public CaptchaDisplayState(StateMachine owner)
    {
        super(NAME, owner);
        mCaptchaLauncher = new CaptchaLauncher();
    }
    
    private void notifyCaptchaDismiss()
    {
        CaptchaLauncher.dismissNotification(mAppContext);
    }

    private void notifyCaptchaValidationFailed(int errorCode)
    {
        // Records the error code with status "0" before the event is posted, so the accumulator
        // attached to the event already holds the end-of-connection fields.
        addAuthenticationResult(errorCode, "0");
        StateMachineEvent event =  new CaptchaValidationFailedEvent(errorCode);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }
    
    private void validateProviderCaptcha(String jSessionId, String originatingServer)
    {
        StateMachineEvent event =  new CaptchaValidationEvent(jSessionId, originatingServer);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }
    
    /**
     * Adds event about the result of authenticating the user.
     *
     * @param result of Authentication
     * @param status result of Authenticate
     */
    protected void addAuthenticationResult(int result, String status)
    {
        // Each call appends four leaf entries; the int result is turned into text by string
        // concatenation, so 26006 is stored as "26006".
        mAccumulator.addLeafAccumulator( new OMLeafAccumulator("connectionStatusCode", ""+result) );
        mAccumulator.addLeafAccumulator( new OMLeafAccumulator("connectionStatus", status) );
        mAccumulator.addLeafAccumulator( new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()) );  
        mAccumulator.addLeafAccumulator( new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())) );
    }
    
    @Override
    public void onEnter()
    {
        super.onEnter();
        
        mCaptchaResultReceiver = new CaptchaResultReceiver();
        // Subscribing happens before the launch so a result published while the captcha is up can
        // reach this state's receiver.
        EventCenter.getInstance().subscribe(CaptchaResultEvent.class, mCaptchaResultReceiver);
        
        CaptchaLaunchPayload payload = (CaptchaLaunchPayload) getPayload();
        // A missing payload falls back to an empty network name rather than stopping the launch.
        String  networkName = payload != null? payload.getNetworkName() : "" ;
        
        FLT2Authenticator owner = ((FLT2Authenticator) mOwner);
        mCaptchaLauncher.launchCaptcha(mAppContext, networkName, owner.isVisibilityListenerRegistered(), owner.isForeground(), owner.isUserInitiatedConnection());
    }
    
    @Override
    public void onExit()
    {
        super.onExit();
        
        EventCenter.getInstance().unsubscribe(mCaptchaResultReceiver);
        notifyCaptchaDismiss();
    }
    
    @Override
    public void onTimeout()
    {
        super.onTimeout();
        Log.i(TAG, CLASS_NAME, "Captcha Timeout occurred");
        // Uses the same code, 26007, as a TIMEOUT result from the captcha, so both timeout paths
        // look alike downstream.
        notifyCaptchaValidationFailed(26007);
    }
    
    private class CaptchaResultReceiver extends OMEventReceiver<CaptchaResultEvent>
    {
        @Override
        public void onEvent(CaptchaResultEvent evt)
        {
            OnCaptchaResultCallback.Result result = evt.getResult();

            // Results other than SUCCESS, FAILED and TIMEOUT fall through every branch and post
            // nothing.
            if( result == OnCaptchaResultCallback.Result.SUCCESS )
            {
            	Log.i(TAG, CLASS_NAME, "received captcha success");
            	CaptchaLaunchPayload payload = (CaptchaLaunchPayload) getPayload();
               	validateProviderCaptcha(payload.getJSessionId(), payload.getOriginatingServer());
            }
            else if( result == OnCaptchaResultCallback.Result.FAILED )
            {
            	Log.i(TAG, CLASS_NAME, "received, captcha failed");
                notifyCaptchaValidationFailed(26006); 
            }
            else if( result == OnCaptchaResultCallback.Result.TIMEOUT )
            {
                Log.i(TAG, CLASS_NAME, "received, captcha timeout");
                notifyCaptchaValidationFailed(26007); 
            }
        }
    }
}
