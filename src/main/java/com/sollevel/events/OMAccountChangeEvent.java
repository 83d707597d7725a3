package com.sollevel.events;

import com.sollevel.data.AccountChangeParams;

/**
 * Sent when the user's account details have changed; the params tell which.
 */
public class OMAccountChangeEvent extends OMAccountEvent {

    private final AccountChangeParams mParams;

    public OMAccountChangeEvent(AccountChangeParams params) {
        mParams = params;
    }

    public AccountChangeParams getAccountChangeParams() {
        return mParams;
    }
}
