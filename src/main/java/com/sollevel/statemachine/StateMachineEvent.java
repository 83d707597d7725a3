package com.sollevel.statemachine;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.events.OMEvent;

/**
 * Base event class for state machine events.  Every event that wishes to
 * become known or can be known by the state machine must extend this class.
 *
 * The whole point of creating this class is to able to use other helper classes
 * within the state machine and framework that wish to access its payload.
 *
 */
public abstract class StateMachineEvent extends OMEvent
{
    /**
     * Copied onto the target state on a transition; when left null it clears that state's
     * accumulator.
     */
    private OMAccumulator mAccumulator;
    private StateContext mContext;
    protected final String mName;
    protected OMPayload mPayload;

    /**
    * Constructor should not be called directly, only extended
    * by sub-classes.
    *
    * @param anEventName the name of this event
    */
    public StateMachineEvent(String anEventName)
    {
        // The name is used for logging only. Transitions are routed by the event's class, not this
        // name.
        mName = anEventName;
    }

    /**
     * Retrieve any accumulating information associated with this event
     *
     * @return accumulator object
     */
    public OMAccumulator getAccumulator()
    {
        return mAccumulator;
    }

    /**
     * Retrieve any context information associated with this event
     *
     * @return context object
     */
    public StateContext getContext()
    {
        return mContext;
    }

    /**
     * Return the name of this event.
     *
     * @return name of this event
     */
    public final String getName()
    {
        return mName;
    }

    /**
     * Retrieve the payload that is associated with this event.
     * the payload that is passed by the event that arrived on the previous state.
     *
     * @return event's payload
     */
    public OMPayload getPayload()
    {
        return mPayload;
    }

    /**
     * Set the accumulator associated with this event
     *
     * @param anAccumulator object that contains collected or gathered information
     */
    public void setAccumulator(OMAccumulator anAccumulator)
    {
        mAccumulator = anAccumulator;
    }

    /**
     * This is just a helper mechanism in case other objects need to retain information
     * as to where the event is coming from.
     *
     * @param aContext context object
     */
    public void setContext(StateContext aContext)
    {
        mContext = aContext;
    }
}
