package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A request to connect to a network, with the credentials to use (may be null).
 */
public class ConnectRequestPayload extends ConnectivityPayload {
    private final Credentials mCredentials;

    public ConnectRequestPayload(EnumConnectionMode connectionMode, WiFiNetwork network, Credentials credentials) {
        super(connectionMode, network);
        mCredentials = credentials;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }
}
