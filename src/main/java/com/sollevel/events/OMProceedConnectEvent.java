/*
 * Bundles a WiFiNetwork with its EnumConnectionMode. Both are final fields set once in the
 * constructor and only read afterwards.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Class for ProceedConnectEvent
 */
public class OMProceedConnectEvent extends OMEvent {

    private final WiFiNetwork mNetwork;
    private final EnumConnectionMode mConnectionMode;

    public OMProceedConnectEvent(WiFiNetwork network, EnumConnectionMode connectionMode) {
        mNetwork          = network;
        mConnectionMode   = connectionMode;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public WiFiNetwork getWifiNetwork() {
        return mNetwork;
    }
}
