/*
 * Reports a VPN action of type START, UPDATE or END. The constructor used decides the type and
 * which fields hold data. START carries the VpnInfo, success flag and failure reason. UPDATE and
 * END carry the duration and the received and sent byte counts.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.autoconnect.vpn.VpnInfo;

/**
 * Event is sent when vpn starts connection, updates , end connection
 */
public class OMVpnActionEvent extends OMEvent {
    public enum VpnActionType {
        START, UPDATE, END
    }

    private boolean mIsConnectionSuccess = false;
    private String mFailureReason;
    private final VpnActionType mActionType;
    private double mDuration;
    private double mBytesRx;
    private double mBytesTx;
    private VpnInfo mVpnInfo;

    /**
     * isEnd true gives END and false gives UPDATE. VpnInfo and the failure reason stay null, and
     * the success flag stays false.
     */
    public OMVpnActionEvent(double duration, double bytesRx, double bytesTx, boolean isEnd) {
        mDuration = duration;
        mBytesRx = bytesRx;
        mBytesTx = bytesTx;
        mActionType = isEnd ?
            VpnActionType.END : VpnActionType.UPDATE;
    }

    /**
     * Always produces START. The duration and byte counts stay 0.0.
     */
    public OMVpnActionEvent(VpnInfo info, boolean isConnectionSuccess, String failureReason) {
        mVpnInfo = info;
        mIsConnectionSuccess = isConnectionSuccess;
        mFailureReason = failureReason;
        mActionType = VpnActionType.START;
    }

    public VpnActionType getActionType() {
        return mActionType;
    }

    public double getBytesRx() {
        return mBytesRx;
    }

    public double getBytesTx() {
        return mBytesTx;
    }

    public double getDuration() {
        return mDuration;
    }

    public String getFailureReason() {
        return mFailureReason;
    }

    public VpnInfo getVpnInfo() {
        return mVpnInfo;
    }

    public boolean isConnectionSuccess() {
        return mIsConnectionSuccess;
    }
}
