package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ProbeDisassociatePayload;

public class DisassociateEvent extends StateMachineEvent
{

    public DisassociateEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod, boolean isDisconnectInitiatedByProbe)
    {
        // Convenience form for callers with no state text to attach.
        this(network, authMethod, "", isDisconnectInitiatedByProbe);
    }

    public DisassociateEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod, String state, boolean isDisconnectInitiatedByProbe)
    {
        super("themis.probe.DisassociateEvent");
        // The data travels in the payload, so states read it through the payload rather than the
        // event.
        mPayload = new ProbeDisassociatePayload(network, authMethod, isDisconnectInitiatedByProbe, state);
    }

}
