/*
 * Failure event whose AssociationFailedPayload holds the fail reason, connection mode, network and
 * two boolean flags, isSMCSecurity and isCredFromApi.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AssociationFailedPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The connection could not be set up (association, IP, EAP or key failure).
 */
public class ConnectionFailedEvent extends ConnectivityEvent {
    public ConnectionFailedEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, WiFiNetwork network) {
        // The short form sets both isSMCSecurity and isCredFromApi to false.
        this(reason, connectionMode, network, false, false);
    }

    public ConnectionFailedEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, WiFiNetwork network,
                                 boolean isSMCSecurity, boolean isCredFromApi) {
        super("ConnectionFailedEvent");
        // Both constructors end here, so every instance carries an AssociationFailedPayload.
        mPayload = new AssociationFailedPayload(reason, connectionMode, network, isSMCSecurity, isCredFromApi);
    }
}
