package com.sollevel.auth;

/**
 * Called by AuthTimeout when its timer expires.
 */
public interface AuthTimeoutCallback
{
    void onAuthTimeout();
}
