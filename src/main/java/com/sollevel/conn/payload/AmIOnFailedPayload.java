/*
 * Carries a failed AmIOn test's connection mode and Wi-Fi network plus a timeout flag, which is
 * set at construction and can be changed later through setTimeout.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The AmIOn test failed; set when it failed by timing out.
 */
public class AmIOnFailedPayload extends ConnectivityPayload {
    private boolean mIsTimeout;

    public AmIOnFailedPayload(boolean isTimeout, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super(connectionMode, network);
        mIsTimeout = isTimeout;
    }

    public boolean isTimeout() {
        return mIsTimeout;
    }

    public void setTimeout(boolean isTimeout) {
        mIsTimeout = isTimeout;
    }
}
