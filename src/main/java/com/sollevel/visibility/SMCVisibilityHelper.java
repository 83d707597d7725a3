package com.sollevel.visibility;

/**
 * The host app's handle on app visibility: each activity reports when it becomes visible or
 * invisible, and AppVisibilityHelper decides whether the app is in the foreground.
 */
public class SMCVisibilityHelper {

    public void setActivityVisibilityState(boolean visible) {
        AppVisibilityHelper.setActivityVisibilityState(visible);
    }
}
