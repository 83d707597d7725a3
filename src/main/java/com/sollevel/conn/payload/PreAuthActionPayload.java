/*
 * Carries the action the pre-authentication check chose for a network, next to the connection mode
 * and network held by ConnectivityPayload; the action is fixed at construction and only read
 * afterwards.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumPreAuthAction;

/**
 * The pre-authentication check decided what to do with the network.
 */
public class PreAuthActionPayload extends ConnectivityPayload {
    private final EnumPreAuthAction mPreAuthResult;

    public PreAuthActionPayload(EnumPreAuthAction preAuthResult, EnumConnectionMode connectionMode, BaseNetwork network) {
        super(connectionMode, network);
        mPreAuthResult = preAuthResult;
    }

    public EnumPreAuthAction getPreAuthResult() {
        return mPreAuthResult;
    }
}
