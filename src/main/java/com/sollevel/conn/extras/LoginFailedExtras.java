package com.sollevel.conn.extras;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra data of a login failure: whether the credentials were rejected, whether they were
 * auto-assigned, the errors met while failing over between records, and whether this failure is
 * the last one of the attempt.
 */
public class LoginFailedExtras {
    private final boolean mIsAuthRejected;
    private final boolean mIsAutoAssigned;
    private final List<Integer> mFailoverErrorList;
    private boolean mIsFinalState = false;

    public LoginFailedExtras(boolean isAuthRejected, boolean isAutoAssigned, List<Integer> failoverErrorList) {
        mIsAuthRejected = isAuthRejected;
        mIsAutoAssigned = isAutoAssigned;
        mFailoverErrorList = failoverErrorList == null ? new ArrayList<Integer>() : failoverErrorList;
    }

    public boolean isAuthRejected() {
        return mIsAuthRejected;
    }

    public boolean isAutoAssigned() {
        return mIsAutoAssigned;
    }

    public List<Integer> getFailoverErrorList() {
        return mFailoverErrorList;
    }

    public boolean isFinalState() {
        return mIsFinalState;
    }

    public void setFinalState(boolean isFinalState) {
        mIsFinalState = isFinalState;
    }
}
