package com.sollevel.uicallbacks;

/**
 * The user's answer to a notification or alert the host app shows.
 */
public interface INotificationsInteractCallback {

    void onAccept();

    void onDefault();

    void onReject();
}
