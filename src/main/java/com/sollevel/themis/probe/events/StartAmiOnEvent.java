package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ProbePayload;

/**
 * Starts the Am-I-On check on the probed network once its link is up.
 */
public class StartAmiOnEvent extends StateMachineEvent
{
    public StartAmiOnEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod)
    {
        super("themis.probe.StartAmiOnEvent");
        mPayload = new ProbePayload(network, authMethod);
    }
}
