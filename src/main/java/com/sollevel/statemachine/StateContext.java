package com.sollevel.statemachine;

/**
 * Container that events hand to states so that states can share information.
 */
public class StateContext
{
}
