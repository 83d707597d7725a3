/*
 * Holds fixed command strings for internal updates, plus EMPTY_COMMAND as an empty-string
 * constant.
 */
package com.sollevel.cnc;

public class CncInternalCommand {
    public static final String EMPTY_COMMAND = "";

    public static final String USER_INITIATED_UPDATE = "user-initiated-update";
    public static final String USER_INITIATED_ENTITLEMENT_UPDATE = "user-initiated-entitlement-update";
    public static final String UPDATE_ON_SW_UPGRADE = "update-on-sw-upgrade";
}
