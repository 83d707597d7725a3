package com.sollevel.events;

/**
 * Reports whether an ISEEL authentication with the given header and key succeeded.
 */
public class OMISEELAuthEvent extends OMEvent {

    private final String mHeaderType;
    private final String mKey;
    private final boolean mIsSuccess;

    public OMISEELAuthEvent(String headerType, String key, boolean isSuccess) {
        mHeaderType = headerType;
        mKey = key;
        mIsSuccess = isSuccess;
    }

    public String getHeaderType() {
        return mHeaderType;
    }

    public String getKey() {
        return mKey;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
