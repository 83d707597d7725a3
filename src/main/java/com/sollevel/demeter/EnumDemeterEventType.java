package com.sollevel.demeter;

/**
 * What a perceptron event asks Demeter to do with the networks it carries: begin collecting,
 * add to the running collection, begin again, or end it.
 */
public enum EnumDemeterEventType
{
    START,
    MERGE,
    RESTART,
    STOP
}
