package com.sollevel.statemachine;

/**
 * Routines that the state machine calls on each of its states.
 */
public interface IState
{
    /**
     * Called when the state machine transitions to this state
     */
    void onEnter();

    /**
     * Called when the state machine departs this state
     */
    void onExit();

    /**
     * Called when the state's timeout occurs
     */
    void onTimeout();
}
