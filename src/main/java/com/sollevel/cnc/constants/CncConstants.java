/*
 * Shared CNC values: an integer constant plus string codes for the device's service state and for
 * job outcomes.
 */
package com.sollevel.cnc.constants;

public class CncConstants {
    public static final int HELLO_ALARM = 30;

    /** Common constants*/
    public static final String CNC_SUSPENDED = "inactive";
    public static final String CNC_UNACTIVE = "unactive";
    public static final String CNC_ACTIVE = "active";
    public static final String CNC_JOB_SUCCESS = "success";
    public static final String CNC_JOB_FAILED = "failed";

}
