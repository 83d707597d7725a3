/*
 * Records a ConnectionManagerSM.Action taken on a WiFiNetwork, together with an untyped extra
 * value.
 */
package com.sollevel.events;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;

public class OMRecordConnectionEvent extends OMEvent {

    private final WiFiNetwork mWiFiNetwork;
    private final ConnectionManagerSM.Action mAutoConnectAction;
    /**
     * Declared as Object, so a reader must know its runtime type and cast it. Null is not rejected
     * here.
     */
    private final Object mExtra;

    public OMRecordConnectionEvent(WiFiNetwork network, ConnectionManagerSM.Action action, Object extra) {
        mWiFiNetwork = network;
        mAutoConnectAction = action;
        mExtra = extra;
    }

    public ConnectionManagerSM.Action getAction() {
        return mAutoConnectAction;
    }

    public Object getExtra() {
        return mExtra;
    }

    public WiFiNetwork getNetwork() {
        return mWiFiNetwork;
    }
}
