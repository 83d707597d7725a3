/*
 * Carries account details to verify: prefix, user name, domain, password and a remember-password
 * flag. Each is set once in the constructor and read back through getters.
 */
package com.sollevel.events;

/*
 * OMVerifyAccountEvent is posted any action involving OM Verify account
 * Credenetials has to be entered.
 * 
 */
public class OMVerifyAccountEvent extends OMEvent {

    String mPrefix;
    String mUserName;
    String mDomain;
    String mPassword;
    boolean mRememberPassword;

    /**
     * The arguments are all Strings in the order prefix, userName, domain, password, so swapping
     * two of them still compiles.
     */
    public OMVerifyAccountEvent(String prefix, String userName, String domain,
            String password, boolean rememberPassword) {
        mPrefix = prefix;
        mUserName = userName;
        mDomain = domain;
        mPassword = password;
        mRememberPassword = rememberPassword;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public boolean getRememberPassword() {
        return mRememberPassword;
    }

    public String getUserName() {
        return mUserName;
    }
}
