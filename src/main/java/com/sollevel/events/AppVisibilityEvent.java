package com.sollevel.events;

/**
 * Tells whether the application has come to the foreground or gone to the background.
 */
public class AppVisibilityEvent extends OMEvent {

    private final boolean mIsInForeground;

    public AppVisibilityEvent(boolean isInForeground) {
        mIsInForeground = isInForeground;
    }

    public boolean isInForeground() {
        return mIsInForeground;
    }
}
