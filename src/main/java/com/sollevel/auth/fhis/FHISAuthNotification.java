package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Notification type for FHIS authentications
 */
public class FHISAuthNotification extends AuthNotification
{
    public static final int FHIS_LOGIN_SUCCESS = 22000;
    public static final int FHIS_ALREADY_LOGGED_IN = 22100;
    public static final int FHIS_AMION_SUCCESS = 22200;
    public static final int FHIS_AUTH_SUCCESS = 22300;

    public FHISAuthNotification(int responseCode)
    {
        super(responseCode);
    }

    /**
     * The four FHIS success codes; every other code is a failure.
     */
    public static boolean isLoginSucceeded(int responseCode)
    {
        return responseCode == FHIS_LOGIN_SUCCESS || responseCode == FHIS_ALREADY_LOGGED_IN
                || responseCode == FHIS_AMION_SUCCESS || responseCode == FHIS_AUTH_SUCCESS;
    }
}
