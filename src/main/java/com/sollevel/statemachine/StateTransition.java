/*
 * Holds the source and target state of one transition, both fixed at construction and read through
 * getters.
 */
package com.sollevel.statemachine;

/**
 * A transition of the machine from one state to another.
 */
final class StateTransition
{
    private final AbstractState mFromState;
    private final AbstractState mToState;

    public StateTransition(AbstractState aFromState, AbstractState aToState)
    {
        mFromState = aFromState;
        mToState = aToState;
    }

    public AbstractState getFromState()
    {
        return mFromState;
    }

    public AbstractState getToState()
    {
        return mToState;
    }

    public String toString()
    {
        // Built from each state's own toString, giving text of the form "from => to".
        return mFromState + " => " + mToState;
    }
}
