package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * Sent when the user has given the email address that the ACA server should send to.
 */
public class OMAcaEmailAddressProvidedEvent extends OMEvent
{
    private String mEmailAddress;

    public OMAcaEmailAddressProvidedEvent(String emailAddress)
    {
        mEmailAddress = emailAddress;
    }

    public String getEmailAddress()
    {
        return mEmailAddress;
    }
}
