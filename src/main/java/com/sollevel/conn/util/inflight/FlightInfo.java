package com.sollevel.conn.util.inflight;

/**
 * What an in-flight portal tells about the flight; the subclasses add the fields of each
 * provider. The authentication method names the provider.
 */
public abstract class FlightInfo {
    private final String mAuthenticationMethod;

    protected FlightInfo(String authenticationMethod) {
        mAuthenticationMethod = authenticationMethod;
    }

    public String getAuthenticationMethod() {
        return mAuthenticationMethod;
    }
}
