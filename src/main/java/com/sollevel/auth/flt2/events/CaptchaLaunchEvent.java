/*
 * Event that carries a CaptchaLaunchPayload built from an auth cookie and URL; setNetworkName
 * later fills in the network name through a cast of the payload.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.CaptchaLaunchPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaLaunchEvent extends StateMachineEvent
{

    public CaptchaLaunchEvent(String authCookie, String url)
    {
        super("CaptchaLaunchEvent");

        mPayload = new CaptchaLaunchPayload(authCookie, url);
    }

    public void setNetworkName(String name)
    {
        ((CaptchaLaunchPayload) mPayload).setNetworkName(name);
    }
}
