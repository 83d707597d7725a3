package com.sollevel.preauth.data;

/**
 * An action of a pre-authentication network: the command to execute and the criteria its result
 * must pass.
 */
public class PreAuthAction {

    /**
     * The command of an action.
     */
    public static class Execute {
        public String command = "";
        public String value = "";
        public String nextCommand = "";
    }

    public Execute execute = new Execute();
    public String passCriteria = "";
}
