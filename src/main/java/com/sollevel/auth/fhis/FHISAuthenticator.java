package com.sollevel.auth.fhis;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.ExitEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.states.DoneState;
import com.sollevel.auth.fhis.states.ExitState;
import com.sollevel.auth.fhis.states.FHISLookupState;
import com.sollevel.auth.fhis.states.HttpAuthState;
import com.sollevel.auth.fhis.states.IdleState;
import com.sollevel.auth.fhis.states.TestAmIOnState;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * State machine implementation of FHIS authenticator.
 */

public class FHISAuthenticator extends StateMachine implements IAuthenticator
{
    private static final String TAG = "FHISAuthenticator";
    private String mLookUpUrl;
    protected OMAccumulator mAccumulator;
    
    private ArrayList<AmIOnEntry> mAmIOnList;

    protected AnyState mAnyState;
    protected ExitState mExitState;

    // FHIS States.
    protected IdleState mIdleState;
    protected FHISLookupState mLookupState;
    protected HttpAuthState mHttpAuthState;
    protected TestAmIOnState mTestAmIOnState;
    protected DoneState mDoneState;
    
    // Accumulator keeps track of any FHIS lookups and logins etc.
    private OMAccumulator mFhisAccumulator;
    
    /**
     * Queue name and log tag are both "FHISAuthenticator"; subclasses can pass their own through
     * the protected constructor.
     */
    public FHISAuthenticator(Context context)
    {
        this(context, "FHISAuthenticator", "FHISAuthenticator");
    }

    protected FHISAuthenticator(Context context, String queueName, String tag)
    {
        super(context, queueName, tag);
    }

    /**
     * Returns the sniff url to be used for lookup: the first configured entry, or the default one
     * @param amIOnList the list of sniff urls
     * @return the sniff url to be used for lookup
     */
    private String getLookupUrl(ArrayList<AmIOnEntry> amIOnList)
    {
        Config config = Config.getInstance(mContext);
        String lookup;

        // The configured AmIOn URL is read first so it becomes the fallback for a null or empty
        // list. With two entries, only the first entry's URL is used.
        lookup = config.getAmIOnUrl();

        if(amIOnList != null)
        {
            if (amIOnList.size() == 0)
            {
                Log.e(TAG, String.format("No sniff URL configured, using default: %s", lookup));
            }
            else
            {
                lookup = amIOnList.get(0).getUrl();
            }
        }
        else
        {
            Log.e(TAG, "AmIOnList is null. So returning DEFAULT_SNIFF_URL");
        }
        return lookup;
    }
    
    /**
     * Does nothing itself; the move to HttpAuthState comes from the transition table.
     */
    private boolean onAuthenticateEvt(AuthenticateEvt authenticateEvt)
    {
        return true;
    }

    /**
     * Only reports the error code; the move to DoneState comes from the transition table.
     */
    private boolean onAuthenticationFailedEvt(AuthenticationFailedEvt evt)
    {
        notifyConnectionManager(new FHISAuthNotification(evt.getErrorCode()));
        return true;
    }

    /**
     * Aborts the authentication.
     * 
     * @return always true.
     */
    public boolean abort()
    {
        // Only logs; no event is posted and the state machine keeps running.
        Log.i(TAG, "FHISAuthenticator::abort : Sucess ");
        return true;

    }
    
    @Override
    protected void createStates()
    {
        // The transition table refers to these fields, so they must be assigned before it is
        // built.
        mIdleState = new IdleState(this);
        mLookupState = new FHISLookupState(mContext, this);
        mHttpAuthState = new HttpAuthState(this);
        mTestAmIOnState = new TestAmIOnState(this);
        mDoneState = new DoneState(this);
        mExitState = new ExitState(this);
        mAnyState = new AnyState(this);
    }

    /**
     * @return the amIOnList
     */
    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return mAmIOnList;
    }

    /**
     * Returns a reference to the FHIS accumulator.
     * 
     * @return {@link OMAccumulator} Accumulator.
     */
    public final OMAccumulator getFhisAccumulator()
    {
        return mFhisAccumulator;
    }

    /**
     * Returns the Final state of the authenticator for example {@link ExitState}
     * 
     * @return {@link AbstractState} the Final state of the authenticator
     */
    public AbstractState getFinalState()
    {
        return mExitState;
    }

    /**
     * Returns the initial state of the authenticator for example {@link IdleState}
     * 
     * @return {@link AbstractState} the initial state of the authenticator
     */
    public AbstractState getInitialState()
    {
        return mIdleState;
    }

    /**
     * Returns the lookup URL
     *
     * @return The url to be used for doing FHIS lookup
     */
    public String getLookUpUrl()
    {
        return mLookUpUrl;
    }

    /**
     * Returns a reference to the main accumulator.
     * 
     * @return {@link OMAccumulator} Accumulator.
     */
    public final OMAccumulator getMainAccumulator()
    {
        return mAccumulator;
    }

    /**
     * Returns the owner name i.e. FHIS
     * 
     * @return String The owner of the authenticator
     */
    public String getOwnerName() {
        // The owner name is the log tag, "FHISAuthenticator"; changing TAG changes it too.
        return TAG;
    }

    /**
     * Initializes the authenticator
     */
    public void initialize()
    {
        // Starts the state machine; login posts events to it, so this must come first.
        super.start();
    }
    
    @Override
    protected void initializeTransitionTable()
    {
        // Add the transitions between the states.
        addTransition(LookupEvt.class, mIdleState, mLookupState);
        // From lookup the flow ends in DoneState on failure, goes to HttpAuthState to
        // authenticate, or goes to TestAmIOnState.
        addTransition(LookupFailedEvt.class, mLookupState, mDoneState);      
        addTransition(TestAmIOnReqEvt.class, mLookupState, mTestAmIOnState);
        addTransition(AuthenticateEvt.class, mLookupState, mHttpAuthState);

        addTransition(AuthenticationFailedEvt.class, mHttpAuthState, mDoneState);
        addTransition(TestAmIOnReqEvt.class, mHttpAuthState, mTestAmIOnState);
        addTransition(TestAmIOnResultEvt.class, mTestAmIOnState, mDoneState);

        // Registered on AnyState so ExitEvt leaves from whichever state is current.
        addTransition(ExitEvt.class, mAnyState, mExitState);


        // Only the lookup state gets a timeout.
        setStateTimeout(mLookupState, 300);
   }

    /**
     * Performs the login using the given login info
     * @param info the credential info used for login
     */
    public void login(BaseLoginInfo info)
    {
        Log.i(TAG, "******** FHISAuthenticator LOGIN ********");
        // Throws ClassCastException unless info is an FhisLoginInfo.
        FhisLoginInfo loginInfo = (FhisLoginInfo) info;
        FhisLoginData fhisLoginData = loginInfo.getFhisLoginData();
        String ssid = fhisLoginData.getSsid();
        String bssid = fhisLoginData.getBssid();
        // The list and lookup URL are stored before the event is posted, so states reading
        // getAmIOnList and getLookUpUrl see this login's values.
        mAmIOnList = loginInfo.getAmIOnList();
        mLookUpUrl = getLookupUrl(mAmIOnList);
        //Compose and post a lookup event to the state machine.
        mFhisAccumulator = new OMAccumulator("FhisLoginInfo");
        // Each login gets a new accumulator, carried by the lookup event and later merged into the
        // main accumulator.
        StateMachineEvent lookupEvt= new LookupEvt(ssid, bssid); 
        lookupEvt.setAccumulator(mFhisAccumulator);
        super.postEvent(lookupEvt);
        
    }

    /**
     * Logs the logoff request
     */
    public void logoff(String message)
    {
        Log.i(TAG, "******** LOGOUT ********");
    }

    /**
     * Notifies the connection manager of the authentication status.
     * 
     * @param notification e.g. {@link FHISAuthNotification}
     */
    public void notifyConnectionManager(AuthNotification notification)
    {
     // Broadcast/send the event to the Connection Manager.
        mAccumulator.addAccumulator(mFhisAccumulator);
        // The FHIS accumulator has been merged into mAccumulator, so setAccumulator must have been
        // called before any result is reported.
        OMAuthenticatorEvent authenticatorEvt = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(authenticatorEvt);
    }

    /**
     * Called for each event sent to the state machine. Dispatches the event
     * to its handler by the event's class.
     * 
     * @return true if the event was handled, false otherwise
     */
    protected boolean onEvent(StateMachineEvent evt)
    {
        // Dispatch is by exact class, so a subclass of one of these events falls through and
        // returns false.
        Class<? extends StateMachineEvent> eventClass = evt.getClass();

        if (eventClass.equals(LookupEvt.class)) {
            // Returns true without work; protected so a subclass can add behaviour.
            return onLookup();
        }
        else if (eventClass.equals(LookupFailedEvt.class)) {
            return onLookupFailed((LookupFailedEvt) evt);
        }
        else if (eventClass.equals(TestAmIOnReqEvt.class)) {
            return onTestAmIOnReq();
        } else if(eventClass.equals(TestAmIOnResultEvt.class)) {
            return onTestAmIOnResult((TestAmIOnResultEvt) evt);
        }
        else if (eventClass.equals(AuthenticateEvt.class)) {
            return onAuthenticateEvt((AuthenticateEvt) evt);
        }
        else if (eventClass.equals(AuthenticationFailedEvt.class)) {
            return onAuthenticationFailedEvt((AuthenticationFailedEvt) evt);
        }
       
        return false;
    }

    protected boolean onLookup() {
        return true;
    }

    /**
     * Notification that a look up failure has occurred.
     * 
     * @param lookupFailedEvt Event containing info about the failure.
     * @return true if the event was consumed, false otherwise.
     */
    protected boolean onLookupFailed(LookupFailedEvt lookupFailedEvt) {
        notifyConnectionManager(new FHISAuthNotification(lookupFailedEvt.getErrorCode()));
        return true;
    }

    protected boolean onTestAmIOnReq() {
       
        return true;
    }
    
    protected boolean onTestAmIOnResult(TestAmIOnResultEvt testAmIOnResultEvt) {
        // The result code from the AmIOn test becomes the final notification.
        notifyConnectionManager(new FHISAuthNotification(testAmIOnResultEvt.getCode()));
        return true;
    }

    public void setAccumulator(OMAccumulator accumulator) {
        mAccumulator = accumulator;
        
    }

    /**
     * Does nothing for FHIS; the same applies to the other empty setters below.
     */
    public void setAllowedInSecureLogin(boolean allowed)
    {
        return ;
    }

    public void setTLSProtocols(String[] protocols) {
        
        
    }
    public void setUserCreds(String aUsername, String aPassword, boolean storeFlag) 
    {
        return;
    }

    public void setConnectionFlowAccumulator(OMAccumulator accumulator) {
        
        
    }

    public void setAuthTimeout(int timeOut) {
        
        
    }

    public void setSessionId(String aSessionId) {
        return;
    }

    public void setAuthRetryEnabled(boolean val) {
        
        
    }
    public void uninitialize()
    {
        // Counterpart of initialize; stops the state machine started there.
        super.shutdown();
    }
}
