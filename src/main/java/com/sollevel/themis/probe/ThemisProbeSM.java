/*
 * Runs one probe of a Wi-Fi network as a state machine that moves from idle to an online check,
 * then to login, and on to a disassociate state. When a link-connected status arrives, the login
 * start time is stamped into the shared accumulator and the machine is started with a
 * StartAmiOnEvent. Any DisassociateEvent clears the analytics flag. Otherwise, shutdown broadcasts
 * an OMThemisProbeEvent built from the network, the auth method and the accumulator. The abort and
 * probe-initiated-disconnect flags are only stored here, set by callers and read back through the
 * public accessors.
 */
package com.sollevel.themis.probe;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartAmiOnEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.states.AmIOnState;
import com.sollevel.themis.probe.states.DisassociateState;
import com.sollevel.themis.probe.states.ExitState;
import com.sollevel.themis.probe.states.IdleState;
import com.sollevel.themis.probe.states.LoggingInState;

public class ThemisProbeSM extends StateMachine
{
    /**
     * Passed to the base constructor together with the machine name.
     */
    private final static String TAG = "OM.ThemisProbeSM";

    private IdleState mIdleState;
    private AmIOnState mAmIOnState;
    private LoggingInState mLoggingInState;
    private DisassociateState mDisassociateState;
    private AnyState mAnyState;
    private ExitState mExitState;

    /**
     * This single accumulator is attached to the StartAmiOnEvent and is also reported in the final
     * analytic event, so the states write into the same record that shutdown sends.
     */
    private OMAccumulator mProbingAccumulator;
    private WiFiNetwork mProbingNetwork = null;
    // authenticator type
    private EnumAuthenticationMethod mAuthMethod;
    /**
     * Only setAbortingThemisProbe sets this and nothing in this class clears it, so once set it
     * stays true for the life of the machine.
     */
    private boolean mAborted = false;
    /**
     * Defaults to false until setDisconnectInitiatedByProbe is called.
     */
    private boolean mIsDisconnectInitiatedByProbe;
    // whether analytical event needs to be sent
    private boolean mSendAnalyticEvent = true;

    public ThemisProbeSM(Context context, WiFiNetwork network, OMAccumulator accumulator,
                         EnumAuthenticationMethod authMethod)
    {
        super(context, "ThemisProbeSM", TAG);
        this.mProbingNetwork = network;
        this.mProbingAccumulator = accumulator;
        this.mAuthMethod = authMethod;
    }

    /**
     * Clearing the flag here means shutdown will skip the analytic broadcast, whatever state the
     * DisassociateEvent was posted from.
     */
    private boolean onDisassociateEvent(DisassociateEvent disassociateEvent)
    {
        mSendAnalyticEvent = false;
        return true;
    }

    private void sendAnalyticEvent()
    {
        // The completion type depends on the state at the moment of shutdown: anywhere other than
        // idle, such as the online check or login, is reported as ABORTED, and idle is reported as
        // FAILED.
        OMThemisProbeEvent finalStatus = new OMThemisProbeEvent(mProbingNetwork, mAuthMethod, mProbingAccumulator);
        // determine if the sm is aborted while log in process is still in progress
        OMThemisProbeEvent.ProbeCompletionType completionType = (getCurrentState() != mIdleState) ?
                OMThemisProbeEvent.ProbeCompletionType.ABORTED : OMThemisProbeEvent.ProbeCompletionType.FAILED;
        finalStatus.setCompletionType(completionType);
        EventCenter.getInstance().broadcast(finalStatus);
    }

    @Override
    protected void createStates()
    {
        // These fields are what the transition table and the initial and final state getters
        // return, so they must be assigned before either is used.
        mIdleState = new IdleState(this);
        mAmIOnState = new AmIOnState(this);
        mLoggingInState = new LoggingInState(this);
        mDisassociateState = new DisassociateState(this);
        mExitState = new ExitState(this);
        mAnyState = new AnyState(this);
    }

    @Override
    public AbstractState getFinalState()
    {
        return mExitState;
    }

    @Override
    public AbstractState getInitialState()
    {
        return mIdleState;
    }

    @Override
    public String getOwnerName()
    {
        return "ThemisProbeSM";
    }

    @Override
    protected void initializeTransitionTable()
    {
        // Start, then online check, then login runs forward on StartAmiOnEvent and
        // StartLoginEvent. DisassociateEvent has mAnyState as its source, and StopProbeEvent
        // returns from disassociate to idle. No transition here leads into the exit state.
        addTransition(DisassociateEvent.class, mAnyState, mDisassociateState);
        addTransition(StartAmiOnEvent.class, mIdleState, mAmIOnState);
        addTransition(StartLoginEvent.class, mAmIOnState, mLoggingInState);
        addTransition(StopProbeEvent.class, mDisassociateState, mIdleState);
    }

    public boolean isDisconnectInitiatedByProbe()
    {
        return mIsDisconnectInitiatedByProbe;
    }

    public boolean isThemisProbeAborted()
    {
        return mAborted;
    }

    @Override
    protected boolean onEvent(StateMachineEvent sme)
    {
        if (sme instanceof StartAmiOnEvent)
        {
            return true;
        }

        if (sme instanceof StartLoginEvent)
        {
            return true;
        }

        if (sme instanceof DisassociateEvent)
        {
            return onDisassociateEvent((DisassociateEvent) sme);
        }

        if (sme instanceof StopProbeEvent)
        {
            return true;
        }

        return false;
    }

    public void postThemisProbeEvent(ThemisProbeEvent themisProbeEvent)
    {
        // Only LINK_CONNECTED is acted on; every other status falls through the switch and is
        // ignored. The event's network is cast to WiFiNetwork for the start event.
        switch (themisProbeEvent.getStatus())
        {
            case LINK_CONNECTED:
                StartAmiOnEvent startAmiOnEvent = new StartAmiOnEvent(
                        (WiFiNetwork) themisProbeEvent.getNetwork(), mAuthMethod);
                startAmiOnEvent.setAccumulator(mProbingAccumulator);
                // The login start time is stamped before posting, so it precedes anything the
                // online-check state records.
                mProbingAccumulator.addLeafAccumulator(new OMLeafAccumulator("loginStartTimeMillis",
                        Long.toString(System.currentTimeMillis())));
                super.postEvent(startAmiOnEvent);
                break;
        }
    }

    public void setAbortingThemisProbe()
    {
        mAborted = true;
    }

    public void setDisconnectInitiatedByProbe(boolean isInitiatedByProbe)
    {
        mIsDisconnectInitiatedByProbe = isInitiatedByProbe;
    }

    /**
     * The analytic event is sent before the base shutdown runs, so the completion type is read
     * from the state the machine is still in.
     */
    @Override
    public void shutdown()
    {
        // send analytic event only for failure cases
        if(mSendAnalyticEvent)
            sendAnalyticEvent();
        super.shutdown();
    }
}
