/*
 * Wraps a PRP authentication's response code in an AuthNotification, passing it unchanged to the
 * base.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.AuthNotification;

/**
 * Notification type for PRP authentications
 */
public class PRPAuthNotification extends AuthNotification
{
    public PRPAuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
