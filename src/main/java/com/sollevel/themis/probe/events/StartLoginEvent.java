package com.sollevel.themis.probe.events;

import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ProbeLoginPayload;

/**
 * Starts the probe login after the Am-I-On check met a portal; carries the portal's response.
 */
public class StartLoginEvent extends StateMachineEvent
{
    public StartLoginEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod, HttpResponse amIOnResponse,
                           AmIOnResult amIOnResult)
    {
        super("themis.probe.StartLoginEvent");
        mPayload = new ProbeLoginPayload(network, authMethod, amIOnResponse, amIOnResult);
    }
}
