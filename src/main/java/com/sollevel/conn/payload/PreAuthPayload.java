package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The AmIOn test found a portal: the result and the credentials to check before logging in.
 */
public class PreAuthPayload extends ConnectivityPayload {
    private final AmIOnResult mAmIOnResult;
    private Credentials mCredentials;

    public PreAuthPayload(WiFiNetwork network, EnumConnectionMode connectionMode, AmIOnResult amIOnResult) {
        super(connectionMode, network);
        mAmIOnResult = amIOnResult;
    }

    public AmIOnResult getAmIOnResult() {
        return mAmIOnResult;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }
}
