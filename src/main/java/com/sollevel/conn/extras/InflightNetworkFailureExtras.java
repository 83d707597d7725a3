package com.sollevel.conn.extras;

/**
 * Extra data of an in-flight service check failure: 0 when the service answered that it is not
 * available, 1 when the check itself failed; -1 until set.
 */
public class InflightNetworkFailureExtras {
    private int mServiceFailureStatus = -1;

    public int getServiceFailureStatus() {
        return mServiceFailureStatus;
    }

    public void setServiceFailureStatus(int status) {
        mServiceFailureStatus = status;
    }
}
