/*
 * Marks a connection event as the result of an attempt and passes all eight values unchanged to
 * OMConnectionEvent. It adds no state of its own, so its class alone is what sets it apart from a
 * progress event.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Reports the result of a connection attempt.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionResultEvent extends OMConnectionEvent {

    /**
     * Takes the same eight arguments as OMConnectionProgressEvent; only the class differs.
     */
    public OMConnectionResultEvent(EnumConnectionStatus currentStatus, BaseNetwork network,
            EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator,
            String currentSessionId, String baseSessionId, Object extras) {
        super(currentStatus, network, connectionMode, statusCode, accumulator, currentSessionId,
                baseSessionId, extras);
    }
}
