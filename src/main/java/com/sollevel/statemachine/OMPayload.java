package com.sollevel.statemachine;

/**
 * Base class for the data that an event carries to the state it transitions to.
 */
public abstract class OMPayload
{
}
