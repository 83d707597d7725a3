/*
 * Auth notification that also carries whether the AmIOn check succeeded; the one-argument
 * constructor leaves that flag false.
 */
package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthNotification;

/**
 * Notification type for FHIS2 authentications
 *
 */
public class FHIS2AuthNotification extends AuthNotification
{
    private boolean mIsAmIonSucceeded = false;

    public FHIS2AuthNotification(int notificationId, boolean isAmIonSucceeded)
    {
        super(notificationId);
        mIsAmIonSucceeded = isAmIonSucceeded;
    }

    public FHIS2AuthNotification(int notificationId)
    {
        super(notificationId);
    }
    
    public boolean isAmIonSucceeded()
    {
        return mIsAmIonSucceeded;
    }
}
