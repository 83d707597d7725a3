package com.sollevel.oaa.data;

/**
 * The JSON reply of the OAA server: a status such as an accept or reject, and a message.
 */
public class OAAResponse
{
    private String status;
    private String message;

    public String getMessage()
    {
        return message;
    }

    public String getStatus()
    {
        return status;
    }
}
