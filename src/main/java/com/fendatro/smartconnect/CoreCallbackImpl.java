/*
 * Implements ICoreCallback so the core library has a callback to call, but only handleDeactivated
 * does real work. It tears down Config, ActivityDetectionUtil and the SQM connection helper and
 * reports provisioning as not completed. Every other method does nothing or returns a fixed
 * default: an empty Intent, an empty string or list, true, false or null. The Context passed to
 * the constructor is kept only so that handleDeactivated can reach the SQMConnectionHelper
 * instance.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.Config;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.uicallbacks.INotificationsInteractCallback;
import com.sollevel.util.ActivityDetectionUtil;

import java.util.ArrayList;
import java.util.List;

class CoreCallbackImpl implements ICoreCallback {

    /**
     * Set once by the constructor and read only in handleDeactivated to look up the
     * SQMConnectionHelper instance.
     */
    private Context context = null;

    CoreCallbackImpl(Context context){
        this.context = context;
    }

    @Override
    public void handleUpdate() {

    }

    @Override
    public void handleDeactivated() {
        // Teardown runs in a fixed order: configuration, then activity detection, then the
        // provisioning report, then the SQM helper.
        Config.uninitialize();
        ActivityDetectionUtil.uninitialize();
        // Passing false reports to SolleVel that provisioning has not completed.
        SolleVel.sendProvisionCompleted(false);
        //sqm connection helper
        SQMConnectionHelper.getInstance(context).uninitialize();

    }

    @Override
    public void handleRoamServerUser() {

    }

    @Override
    public void launchAcaDeactivatedActivity() {

    }

    @Override
    public void showAcaDeactivateNotification() {

    }

    @Override
    public void launchEmailVerificationStartActivity(ArrayList<String> userEmail) {

    }

    @Override
    public void launchAcaEmailVerifiedActivity(ArrayList<String> userId) {

    }

    @Override
    public Intent makeAcaEmailRequiredIntent(ArrayList<String> userEmail) {
        // Returns a new Intent with no action, component or extras, never null, so callers get a
        // harmless value.
        return new Intent();
    }

    @Override
    public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> userId) {
        return new Intent();
    }

    @Override
    public void launchAcaSucceededActivity() {

    }

    @Override
    public void handleAcaSucceeded() {

    }

    @Override
    public void handleNotifications() {

    }

    @Override
    public String getNotificationsVersion() {
        // An empty string is returned as the notifications version.
        return "";
    }

    @Override
    public List<String> getDependentPartnerFiles(String macId, List<String> networkNames) {
        // A fresh empty list is built on each call, whatever MAC id or network names are passed.
        return new ArrayList<String>();
    }

    @Override
    public void showNotification(int i, String macId, INotificationsInteractCallback iNotificationsInteractCallback) {

    }

    @Override
    public boolean showAlert(String msg, INotificationsInteractCallback iNotificationsInteractCallback) {
        // Reports true even though no alert is shown and the callback is never invoked.
        return true;
    }

    @Override
    public void dismissAlert(String msg) {

    }

    @Override
    public void handleEmailAddressRequired(ArrayList<String> userEmail) {

    }

    @Override
    public boolean handlePreConnectEvent(WiFiNetwork iNetwork) {
        // Always returns false for any network passed in.
        return false;
    }

    @Override
    public void handleDeviceRegistrationStatusChange(int appId, boolean deviceStatus){

    }

    @Override
    public void deleteHotspotDb(Context context) {

    }

    @Override
    public Class getWifiSessionLimitHandler() {
        // Returns null, so no session limit handler class is supplied.
        return null;
    }

    @Override
    public Intent getAcaDeactivateIntent(){
        // An empty Intent is returned here too, as it is for handleUserSuspendedInActivated below.
        return new Intent();
    }

    @Override
    public Intent handleUserSuspendedInActivated() {
        return new Intent();
    }

    @Override
    public void handleUserSuspendedInDeactivated() {

    }

    @Override
    public void handleProvisionDeactivated() {

    }
}
