/*
 * Holds what the quality check after a successful login needs: the connection status as a raw int,
 * the authentication method used and the reason the connect succeeded, next to the mode and
 * network kept by ConnectivityPayload. All three values are final and set once in the constructor.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A login went through and the quality of the connection is to be checked before it counts as
 * connected.
 */
public class QoECheckPayload extends ConnectivityPayload {
    private final int mConnectionStatus;
    private final EnumAuthenticationMethod mAuthMethod;
    private final EnumConnectSuccessReason mConnectSuccessReason;

    /**
     * The network must be a WiFiNetwork here, while other payloads accept any BaseNetwork.
     */
    public QoECheckPayload(int connectionStatus, EnumConnectionMode connectionMode, EnumAuthenticationMethod authMethod,
                           WiFiNetwork network, EnumConnectSuccessReason reason) {
        super(connectionMode, network);
        mConnectionStatus = connectionStatus;
        mAuthMethod = authMethod;
        mConnectSuccessReason = reason;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return mAuthMethod;
    }

    public EnumConnectSuccessReason getConnectSuccessReason() {
        return mConnectSuccessReason;
    }
}
