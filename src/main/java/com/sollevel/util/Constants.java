package com.sollevel.util;

/**
 * Constants shared across the SDK.
 */
public class Constants
{
    /**
     * The user agent of the SDK's own HTTP requests (lookups, logins, probes).
     */
    public static final String USER_AGENT = "SmartClient (Linux; U; Android)";

    /**
     * The kinds of access rates a network's routing can be chosen by.
     */
    public enum EnumAccessRateType
    {
        Time,
        Volume
    }
}
