/*
 * Bundles a connection status, the network it concerns and the connection mode into an immutable
 * event. All four fields are final, and the network type is worked out once, at construction.
 */
package com.sollevel.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

public class ThemisProbeEvent extends OMEvent
{
    private final EnumConnectionStatus mCurrentStatus;
    private final EnumConnectionMode mConnectionMode;
    private final BaseNetwork mNetwork;
    private final EnumOMNetworkType mNetworkType;

    public ThemisProbeEvent(EnumConnectionStatus status, BaseNetwork network, EnumConnectionMode connectionMode)
    {
        mCurrentStatus = status;
        mNetwork = network;
        mConnectionMode = connectionMode;
        // A null network yields Undefined instead of a dereference, so the type getter can be read
        // without first checking the network.
        mNetworkType = network != null ? network.getNetworkType() : EnumOMNetworkType.Undefined;
    }

    public EnumConnectionMode getConnectionMode() { return mConnectionMode; }
    public BaseNetwork getNetwork() { return mNetwork; }
    public EnumOMNetworkType getNetworkType() { return mNetworkType; }
    public EnumConnectionStatus getStatus() { return mCurrentStatus; }
}
