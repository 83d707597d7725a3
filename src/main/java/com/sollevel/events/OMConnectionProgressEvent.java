/*
 * Marks a connection event as a progress step and passes all eight values unchanged to
 * OMConnectionEvent. It adds no state of its own, so its class alone is what sets it apart from a
 * result event.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Reports each step of a connection's progress.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionProgressEvent extends OMConnectionEvent {

    /**
     * Takes the same eight arguments as OMConnectionResultEvent; only the class differs.
     */
    public OMConnectionProgressEvent(EnumConnectionStatus currentStatus, BaseNetwork network,
            EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator,
            String currentSessionId, String baseSessionId, Object extras) {
        super(currentStatus, network, connectionMode, statusCode, accumulator, currentSessionId,
                baseSessionId, extras);
    }
}
