/*
 * The host app implements this interface for the SDK core. Some methods open a screen themselves,
 * while others only return an Intent or data. Methods that show something to the user take an
 * INotificationsInteractCallback, and the user's answer comes back through it.
 */
package com.sollevel.uicallbacks;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK core asks of the host app: screens, notifications and alerts to show, and what to
 * do on update, deactivation and ACA changes.
 */
public interface ICoreCallback {

    void handleUpdate();

    void handleDeactivated();

    void handleRoamServerUser();

    void launchAcaDeactivatedActivity();

    void showAcaDeactivateNotification();

    void launchEmailVerificationStartActivity(ArrayList<String> userEmail);

    void launchAcaEmailVerifiedActivity(ArrayList<String> userId);

    /**
     * Unlike the launch methods, these build and return an Intent and leave starting it to the
     * caller.
     */
    Intent makeAcaEmailRequiredIntent(ArrayList<String> userEmail);

    Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> userId);

    void launchAcaSucceededActivity();

    void handleAcaSucceeded();

    void handleNotifications();

    String getNotificationsVersion();

    List<String> getDependentPartnerFiles(String macId, List<String> networkNames);

    /**
     * The user's choice returns to the core through onAccept, onDefault or onReject of the given
     * callback.
     */
    void showNotification(int i, String macId, INotificationsInteractCallback iNotificationsInteractCallback);

    boolean showAlert(String msg, INotificationsInteractCallback iNotificationsInteractCallback);

    void dismissAlert(String msg);

    void handleEmailAddressRequired(ArrayList<String> userEmail);

    boolean handlePreConnectEvent(WiFiNetwork iNetwork);

    void handleDeviceRegistrationStatusChange(int appId, boolean deviceStatus);

    void deleteHotspotDb(Context context);

    Class getWifiSessionLimitHandler();

    Intent getAcaDeactivateIntent();

    Intent handleUserSuspendedInActivated();

    void handleUserSuspendedInDeactivated();

    void handleProvisionDeactivated();
}
