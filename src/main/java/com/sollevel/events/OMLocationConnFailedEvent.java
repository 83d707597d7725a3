package com.sollevel.events;

import com.google.android.gms.common.ConnectionResult;

/**
 * Sent when the connection to the location service failed.
 */
public class OMLocationConnFailedEvent extends OMEvent {

    private final ConnectionResult mResult;

    public OMLocationConnFailedEvent(ConnectionResult result) {
        mResult = result;
    }

    public ConnectionResult getResult() {
        return mResult;
    }
}
