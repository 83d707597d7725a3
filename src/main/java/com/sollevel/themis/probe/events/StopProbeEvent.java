package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Ends the probe, taking the machine back to idle.
 */
public class StopProbeEvent extends StateMachineEvent
{
    public StopProbeEvent()
    {
        super("themis.probe.StopProbeEvent");
    }
}
