package com.sollevel.visibility;

/**
 * Told when the app comes from the background to the foreground.
 */
public interface IAppInForegroundListener {

    void onAppInForeground();
}
