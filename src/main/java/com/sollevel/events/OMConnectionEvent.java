/*
 * Immutable snapshot of one connection-state change. It holds the status, the network, the mode, a
 * status code, an accumulator, the current and base session ids, and an untyped extras object. The
 * network type is taken once in the constructor, so it keeps what the network reported at that
 * moment.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

/**
 * Silences the lint check that asks for a CREATOR field; this class declares none.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionEvent extends OMEvent {

    private final EnumConnectionStatus mCurrentStatus;
    private final BaseNetwork mNetwork;
    private final EnumConnectionMode mConnectionMode;
    private final EnumOMNetworkType mNetworkType;
    private final int mStatusCode;
    private final OMAccumulator mAccumulator;
    private final String mCurrentSessionId;
    private final String mBaseSessionId;
    /**
     * Typed as Object, so readers must know what the sender stored here and cast it.
     */
    private final Object mExtras;

    public OMConnectionEvent(EnumConnectionStatus currentStatus, BaseNetwork network,
            EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator,
            String currentSessionId, String baseSessionId, Object extras) {

        mCurrentStatus = currentStatus;
        mNetwork = network;
        mConnectionMode = connectionMode;
        // With a null network, getNetwork returns null while getNetworkType returns Undefined, so
        // readers can check the type without a null check in that case.
        mNetworkType = network != null ? mNetwork.getNetworkType() : EnumOMNetworkType.Undefined;
        mStatusCode = statusCode;
        mAccumulator = accumulator;
        mCurrentSessionId = currentSessionId;
        mBaseSessionId = baseSessionId;
        mExtras = extras;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }

    public String getBaseSessionId() {
        return mBaseSessionId;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public String getCurrentSessionId() {
        return mCurrentSessionId;
    }

    public Object getExtras() {
        return mExtras;
    }

    public BaseNetwork getNetwork() {
        return mNetwork;
    }

    public EnumOMNetworkType getNetworkType() {
        return mNetworkType;
    }

    public EnumConnectionStatus getStatus() {
        return mCurrentStatus;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
