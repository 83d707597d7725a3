/*
 * A state-machine event named "themis.probe.DisassociateEvent" whose payload bundles the network,
 * the auth method, the probe-done flag and a session id for the disassociate step.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ProbeDisassociatePayload;

public class DisassociateEvent extends StateMachineEvent
{

    public DisassociateEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod, boolean isSendThemisDone)
    {
        // Convenience form for callers with no session id to attach.
        this(network, authMethod, "", isSendThemisDone);
    }

    public DisassociateEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod, String sessionId, boolean isSendThemisDone)
    {
        super("themis.probe.DisassociateEvent");
        // The payload constructor takes the flag before the session id, which is the reverse of
        // this constructor's parameter order.
        mPayload = new ProbeDisassociatePayload(network, authMethod, isSendThemisDone, sessionId);
    }

}
