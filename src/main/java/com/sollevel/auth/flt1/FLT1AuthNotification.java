/*
 * Tags an authentication result code as coming from FLT1; all state and behaviour stay in
 * AuthNotification.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

/**
 * Notification type for FLT1 authentications
 */
public class FLT1AuthNotification extends AuthNotification
{
    public FLT1AuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
