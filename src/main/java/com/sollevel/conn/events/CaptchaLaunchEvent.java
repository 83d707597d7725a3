package com.sollevel.conn.events;

import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The portal asks for a human check (captcha) before the login.
 */
public class CaptchaLaunchEvent extends ConnectivityEvent {
    public CaptchaLaunchEvent(WiFiNetwork network, EnumConnectionMode connectionMode, AmIOnResult amIOnResult) {
        super("CaptchaLaunchEvent");
        mPayload = new LoginPayload(connectionMode, network, amIOnResult);
    }
}
