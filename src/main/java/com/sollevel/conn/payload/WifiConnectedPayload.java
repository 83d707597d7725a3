package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload used when Wi-Fi reports that it is connected.
 */
public class WifiConnectedPayload extends ConnectivityPayload {
    /**
     * All fields are final and set only in the constructor, so the payload never changes once
     * built.
     */
    protected final int mConnectionStatusCode;
    protected final EnumAuthenticationMethod mAuthMethod;
    protected final EnumConnectSuccessReason mConnectSuccessReason;
   
    /* extra data passed along. Not all networks would have this field set. */
    private final Object mExtra;

    public WifiConnectedPayload(int connectionStatusCode, EnumConnectionMode connMode, EnumAuthenticationMethod authMethod, WiFiNetwork wiFiNetwork,
                                EnumConnectSuccessReason reason, Object extra) {
        super(connMode, wiFiNetwork);
        mConnectionStatusCode = connectionStatusCode;
        mAuthMethod = authMethod;
        mConnectSuccessReason = reason;
        mExtra = extra;
    }

    // return the reason the state machine switched to connected state.
    public EnumConnectSuccessReason getConnectSuccessReason() {
        return mConnectSuccessReason;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }

    /**
     * May be null, and its type varies by network. Check both before casting.
     */
    public Object getExtra() { return mExtra; }
}
