package com.sollevel.conn.extras;

/**
 * Extra data of a connected event: the QoE check's action code and where an inherited connection
 * was taken over from.
 */
public class WifiConnectedExtras {
    private int mQoeActionCode;
    private int mInheritSource;

    public int getQoeActionCode() {
        return mQoeActionCode;
    }

    public void setQoeActionCode(int code) {
        mQoeActionCode = code;
    }

    public int getInheritSource() {
        return mInheritSource;
    }

    public void setInheritSource(int source) {
        mInheritSource = source;
    }
}
