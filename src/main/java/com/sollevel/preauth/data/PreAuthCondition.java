package com.sollevel.preauth.data;

/**
 * A condition of the pre-authentication policy, as the PreAuth XML gives it.
 */
public class PreAuthCondition {
    public String id = "";
    public String state = "";
    public String type = "";
    public String value = "";
    public String path = "";
}
