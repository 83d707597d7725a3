package com.sollevel.statemachine;

/**
 * Stands for every state of a machine in its transition table: a transition from AnyState
 * applies to an event in any state that has no transition of its own for it.
 */
public class AnyState extends AbstractState
{
    public AnyState(StateMachine aOwner)
    {
        super("AnyState", aOwner);
    }
}
