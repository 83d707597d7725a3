/*
 * Immutable holder for a requested Wi-Fi connection: the target network, the connection mode and
 * whether a geofence should be created, all fixed at construction.
 */
package com.sollevel.conn;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/*
 * A bean class to save the connection request info
 *
 */
class PendingConnectionRequest {
    private final WiFiNetwork mNetwork;
    private final EnumConnectionMode mConnectionMode;
    private final boolean mShouldCreateGeofence;

    PendingConnectionRequest(WiFiNetwork network,
                             EnumConnectionMode mode,
                             boolean createGeofence) {
        mConnectionMode = mode;
        mNetwork = network;
        mShouldCreateGeofence = createGeofence;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public boolean shouldCreateGeofence() {
        return mShouldCreateGeofence;
    }

    @Override
    public String toString() {
        // Describes only the network; the mode and the geofence flag are left out of the text.
        StringBuffer sb = new StringBuffer();
        sb.append("Pending connection request info: ");
        sb.append(mNetwork.toString());
        return sb.toString();
    }
}
