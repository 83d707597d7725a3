/*
 * One entry of a transition table: an event class and the transition it fires, both fixed at
 * construction.
 */
package com.sollevel.statemachine;

/**
 * An event class and the transition that it triggers.
 */
final class EventTransitionPair
{
    /**
     * Holds the event's class, not an instance, so one entry matches every event of that type.
     */
    private final Class<? extends StateMachineEvent> mEvent;
    private final StateTransition mTransition;

    public EventTransitionPair(Class<? extends StateMachineEvent> anEvent, StateTransition aTransition)
    {
        mEvent = anEvent;
        mTransition = aTransition;
    }

    public Class<? extends StateMachineEvent> getEvent()
    {
        return mEvent;
    }

    public StateTransition getTransition()
    {
        return mTransition;
    }

    public String toString()
    {
        // The simple class name, then the transition's own text, e.g. "StopProbeEvent: " followed
        // by it.
        return mEvent.getSimpleName() + ": " + mTransition;
    }
}
