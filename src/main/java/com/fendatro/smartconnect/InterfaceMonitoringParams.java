package com.fendatro.smartconnect;

/**
 * Active interface monitoring settings of a preference profile for one media type: whether it is
 * on, and the outgoing and incoming byte counts above which the interface counts as in use.
 */
public class InterfaceMonitoringParams {

    private final boolean enabled;
    private final int outBytesThreshold;
    private final int inBytesThreshold;

    public InterfaceMonitoringParams(boolean enabled, int outBytesThreshold, int inBytesThreshold) {
        this.enabled = enabled;
        this.outBytesThreshold = outBytesThreshold;
        this.inBytesThreshold = inBytesThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOutBytesThreshold() {
        return outBytesThreshold;
    }

    public int getInBytesThreshold() {
        return inBytesThreshold;
    }
}
