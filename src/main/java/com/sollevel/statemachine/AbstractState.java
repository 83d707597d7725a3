package com.sollevel.statemachine;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;

/**
 * Defines a set of framework and client specific routines that are operationally
 * common to all states.  Routines are called by the state machine and are what
 * inform the states of arrival and departure times.
 *
 */
public abstract class AbstractState implements IState
{
    protected OMAccumulator mAccumulator;
    protected final Context mAppContext;
    private boolean mIsActive;
    protected final String mName;
    protected OMPayload mPayload;
    private StateContext mStateContext;
    protected final StateMachine mOwner;
    protected final String TAG;
    protected final String CLASS_NAME;

    /**
    * Constructor should not be called directly, only extended
    * by sub-classes.
    *
    * @param aStateName a unique name given to the state
    * @param aOwner the owner of state (State Machine)
    */
    public AbstractState(String aStateName, StateMachine aOwner)
    {
        // aOwner must not be null, since its getters are called here before any field is set.
        mAppContext = aOwner.getAppContext();
        mName       = aStateName;
        // The owner name is read once, at construction; if it is null, the state's own name
        // becomes the log tag.
        TAG         = aOwner.getOwnerName() != null ? aOwner.getOwnerName() : aStateName;
        CLASS_NAME  = aStateName;
        mOwner      = aOwner;
    }

    /**
     * add an accumulator to the existing leaf accumulator
     */
    protected boolean addAccumulator(OMAccumulator aAccumulator)
    {
        // Returns false when no accumulator is attached yet or the argument is null; nothing is
        // kept for a later attach.
        if (mAccumulator != null && aAccumulator != null)
        {
            mAccumulator.addAccumulator(aAccumulator);
            return true;
        }
        return false;
    }

    /**
     * add a leaf accumulator to the existing leaf accumulator
     */
    protected boolean addLeafAccumulator(OMLeafAccumulator aLeafAccumulator)
    {
        if (mAccumulator != null && aLeafAccumulator != null)
        {
            mAccumulator.addLeafAccumulator(aLeafAccumulator);
            return true;
        }
        return false;
    }

    /**
     * @brief Check if two AbstractState objects are equal by comparing the state.mName.
     *
     * @param anObject
     * @return true if two objects are AbstractState and have the same state.mName
     */
    public boolean equals(Object anObject)
    {
        // States are equal when their names are equal, whatever the object. setNewState relies on
        // this both to refuse a move into a same-named state and to detect the final state.
        if (anObject == null || !(anObject instanceof AbstractState))
        {
            return false;
        }

        AbstractState aOtherState = (AbstractState)anObject;
        // mName must not be null here, or this throws.
        return mName.equals(aOtherState.mName);
    }

    /**
     * Retrieve the leaf accumulator that is connected to this state.
     * A state may indeed have an heirarchy of accumulators associated with it.
     * so this becomes the head of the accumulator tree.
     *
     * @return reference to accumulator object
     */
    public OMAccumulator getAccumulator()
    {
        return mAccumulator;
    }

    /**
     * @return context object associated with this state
     */
    public StateContext getContext()
    {
        return mStateContext;
    }

    /**
     * Called to get the name of the state
     *
     * @return returns the name of the state
     */
    public final String getName()
    {
        return mName;
    }

    /**
     * Called to get the owner or State Machine that is associated with this state
     *
     * @return returns the state machine object associated with this state
     */
    public final StateMachine getOwner()
    {
        return mOwner;
    }

    /**
     * Returns payload associated with this state. Payload, is basically
     * the payload that is passed by the event that arrived on the previous state.
     *
     * @return payload of the event
     */
    public OMPayload getPayload()
    {
        return mPayload;
    }


    /**
     * @brief Flag to indicate if state machine is in this state
     *
     * @return true if state machine is in this state, otherwise false
     */
    public boolean isActive()
    {
        return mIsActive;
    }

    /**
     * Called when the state machine transitions to this state
     */
    public void onEnter()
    {
    }

    /**
     * Called when the state machine departs this state
     */
    public void onExit()
    {
    }

    /**
     * Called when state has a timeout associated with it
     * and timeout occurs.
     */
    public void onTimeout()
    {
    }

    /**
     * Helper method for derived states to post an event to its owner
     * for immediate processing.
     *
     * @param anEvent the event to post
     * @return true if successfully posted otherwise, false
     */
    protected boolean postEvent(StateMachineEvent anEvent)
    {
        // Also false when the owner is not running or its handler is gone; the event is then
        // dropped.
        return mOwner != null && mOwner.postEvent(anEvent);
    }

    /**
     * Post a delayed event for future processing
     *
     * @param anEvent the event to dispatch in the future
     * @param msDelay the time in milliseconds until the event is posted
     * @return true if successfully posted a delayed events, otherwise false
     */
    protected boolean postEvent(StateMachineEvent anEvent, long msDelay)
    {
        return mOwner != null && mOwner.postEvent(anEvent, msDelay);
    }

    /**
     * Attach an accumulator to this state
     *
     * @param anAccumulator object that contains collected or gathered information
     */
    public void setAccumulator(OMAccumulator anAccumulator)
    {
        // processEvent overwrites this on every transition into the state with the event's
        // accumulator, which may be null.
        mAccumulator = anAccumulator;
    }

    /**
     * Lets the machine flag if this state is currently active or not
     *
     * @param flag true/false
     */
    final void setActive(boolean flag)
    {
        // Package-private so only the machine flips it. It does so around onExit and onEnter in
        // setNewState.
        mIsActive = flag;
    }

    /**
     * The state context is just a means to allow states the capability to
     * share information thru its container object that is globally known
     * among all the states.
     *
     * This is just a helper mechanism in case one state needs to retain information
     * for another state perhaps considerably later down the path.
     *
     * @param aContext context object
     */
    public void setContext(StateContext aContext)
    {
        mStateContext = aContext;
    }

    /**
     * Sets the payload on state entry. A payload associated with
     * an event that transitions to this state.  This could be the next
     * server in a sequence or access point, for example.
     *
     * @param aPayload
     */
    public void setPayload(OMPayload aPayload)
    {
        // The machine sets this before onEnter runs, so onEnter sees the triggering event's
        // payload, or null if the event carried none.
        mPayload = aPayload;
    }

    public String toString()
    {
        // TransitionTable builds its lookup keys from this string. Overriding it to return
        // anything but the name breaks transition lookup.
        return mName;
    }

    /**
     * Helper method to update values to be filled in at the end of the leaf accumulation.
     * These then get filled in at the time the record is actually collected and broadcasted.
     *
     * @param aKey
     * @param aValue
     * @return returns true if values were successfully updated
     */
    protected boolean updateValue(String aKey, String aValue)
    {
        // Returns false when no accumulator is attached; the value is not stored anywhere else.
        if (mAccumulator != null)
        {
            mAccumulator.updateValue(aKey, aValue);
            return true;
        }
        return false;
    }
}
