/*
 * Carries the probed network and the auth method inside a state-machine payload. The online-check
 * state casts its payload to this type to read both values when it builds follow-on events.
 */
package com.sollevel.themis.probe.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.OMPayload;

public class ProbePayload extends OMPayload
{
    private WiFiNetwork mProbingNetwork;
    private EnumAuthenticationMethod mAuthMethod;


    public ProbePayload(WiFiNetwork network, EnumAuthenticationMethod authMethod)
    {
        this.mProbingNetwork = network;
        this.mAuthMethod = authMethod;
    }

    public EnumAuthenticationMethod getAuthMethod()
    {
        return mAuthMethod;
    }

    public WiFiNetwork getProbingNetwork()
    {
        return mProbingNetwork;
    }
}
