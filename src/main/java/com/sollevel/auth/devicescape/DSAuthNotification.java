package com.sollevel.auth.devicescape;

import com.sollevel.auth.AuthNotification;

/**
 * Notification of a Devicescape login or logout result. Result 106 also carries the network's
 * terms-and-conditions message.
 */
public class DSAuthNotification extends AuthNotification
{
    private String mTCMsg;

    public DSAuthNotification(int responseCode)
    {
        super(responseCode);
    }

    public DSAuthNotification(int responseCode, String tcMessage)
    {
        super(responseCode);
        mTCMsg = tcMessage;
    }

    public String getTCMsg()
    {
        return mTCMsg;
    }
}
