/*
 * Event holding the NAI, the password and the success flag of one ISEEL authentication attempt;
 * all three are set once in the constructor and read back unchanged through the getters.
 */
package com.sollevel.events;

/**
 * Reports whether an ISEEL authentication with the given NAI and password succeeded.
 */
public class OMISEELAuthEvent extends OMEvent {

    private final String mNaiString;
    private final String mPassword;
    private final boolean mIsSuccess;

    public OMISEELAuthEvent(String naiString, String password, boolean isSuccess) {
        mNaiString = naiString;
        mPassword = password;
        mIsSuccess = isSuccess;
    }

    public String getNaiString() {
        return mNaiString;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
