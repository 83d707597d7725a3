/*
 * Adds the Am-I-On HTTP response and its result to the probed network and method. StartLoginEvent
 * builds one from its four arguments, so the state entered on that event can read the portal
 * response that led to the login.
 */
package com.sollevel.themis.probe.payload;

import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.net.http.HttpResponse;

/**
 * The probed network and method with the Am-I-On response that led to the login.
 */
public class ProbeLoginPayload extends ProbePayload
{
    private HttpResponse mAmIOnResponse;
    private AmIOnResult mAmIOnResult;

    public ProbeLoginPayload(WiFiNetwork network, EnumAuthenticationMethod authMethod, HttpResponse amIOnResponse,
                             AmIOnResult amIOnResult)
    {
        // Network and method go to ProbePayload; only the Am-I-On pieces are held here.
        super(network, authMethod);
        mAmIOnResponse = amIOnResponse;
        mAmIOnResult = amIOnResult;
    }

    /**
     * Returns what StartLoginEvent was given; nothing here checks it for null.
     */
    public HttpResponse getAmIOnResponse()
    {
        return mAmIOnResponse;
    }

    public AmIOnResult getAmIOnResult()
    {
        return mAmIOnResult;
    }
}
