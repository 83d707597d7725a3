/*
 * Posts an AmIOn failure whose payload records the timeout, the connection mode and the network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AmIOnFailedPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The AmIOn test failed on the network.
 */
public class AmIOnFailureEvent extends ConnectivityEvent {
    public AmIOnFailureEvent(boolean isTimeout, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("AmIOnFailureEvent");
        mPayload = new AmIOnFailedPayload(isTimeout, connectionMode, network);
    }

    /**
     * Casts the payload set in the constructor, so the timeout flag can be changed after creation.
     */
    public void setIsTimedOut(boolean isTimedOut) {
        ((AmIOnFailedPayload) mPayload).setTimeout(isTimedOut);
    }
}
