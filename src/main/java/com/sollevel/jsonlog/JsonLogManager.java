/*
 * Listens on EventCenter for app events and decides when connection logs are collected and when
 * the shared JsonLogUploader sends stored logs. The constructor reads the battery threshold and
 * the activation state. An activated app listens for connection progress; otherwise it listens for
 * connectivity and provision events, and switches to connection progress once a provision
 * completes successfully. Wi-Fi progress events pick, by status, whether to collect a connection
 * log; on CONNECTED they either upload now or wait for charging through a battery receiver.
 * Force-collect events collect one log type on a new thread and then upload.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.BatteryStatus;
import com.sollevel.util.BatteryUtil;
import com.sollevel.util.iPassThread;

import java.util.List;

/**
 * Class used by the process to collect and upload logs that can help determine
 * the customer experience.
 *
 */
public class JsonLogManager {

    private static final String TAG = "SMC.JsonLogManager";
    private Context mContext;
    private JsonLogUploader mLogUploader;
    private ConnectivityEventReceiver mConnectivityEventReceiver;
    private ConnectionProgressReceiver mConnectionProgressReceiver;
    private BatteryUpdateReceiver mBatteryUpdateReceiver;
    private ForceLogUploadReceiver mForceLogUploadReceiver;
    private ProvisionEventReceiver mProvisionReceiver;
    /**
     * Battery percent that an unplugged device must exceed to get a limited upload; parsed once
     * from a string resource in the constructor.
     */
    private float mUploadBatteryThreshold;

    public JsonLogManager(Context ctx) {
        mContext = ctx;
        mLogUploader = JsonLogUploader.getInstance(ctx);
        // Float.parseFloat throws NumberFormatException if the resource text is not a valid float,
        // which would abort construction.
        mUploadBatteryThreshold = Float.parseFloat(ctx.getString(R.string.log_upload_battery_threshold));
        // Only an activated state of exactly 2 counts as provisioned; any other value takes the
        // unprovisioned receiver set.
        boolean provisioned = ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2 ? true : false;
        // This receiver is not kept in a field, so nothing in this class can unsubscribe it;
        // explicit upload requests are handled for the manager's lifetime.
        EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsReceiver());
        registerConnectionReceivers(provisioned);
        registerLogUploadCallback();
    }

    /**
     * Maps battery state to an upload amount. Example with threshold 50: charging at 10% gives
     * UPLOAD_ALL; unplugged at 60% gives UPLOAD_LIMITED; unplugged at exactly 50% gives
     * UPLOAD_NONE because the test is strict. No status at all also gives UPLOAD_NONE.
     */
    private int getUploadType() {
        BatteryStatus status = BatteryUtil.getCurrentBatteryStatus();
        if (status == null) {
            return JsonLogConstants.UPLOAD_NONE;
        }
        float batteryPercent = status.getBatteryPercent();
        boolean isCharging = status.isCharging();
        int uploadType = JsonLogConstants.UPLOAD_NONE;
        if (isCharging) {
            uploadType = JsonLogConstants.UPLOAD_ALL;
        } else if (batteryPercent > mUploadBatteryThreshold) {
            uploadType = JsonLogConstants.UPLOAD_LIMITED;
        }
        Log.i(TAG, "BatteryPercent = ", batteryPercent, ", Charging = ", isCharging);
        return uploadType;
    }

    /**
     * Unsubscribing any earlier receiver first keeps at most one battery receiver active, so
     * repeated CONNECTED events cannot stack uploads.
     */
    private void registerBatteryUpdateReceiver() {
        unregisterBatteryUpdateReceiver();
        mBatteryUpdateReceiver = new BatteryUpdateReceiver();
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, mBatteryUpdateReceiver);
    }

    private void registerConnectionProgressReceiver() {
        unregisterConnectionProgressReceiver();
        mConnectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
    }

    /**
     * Swaps receiver sets so that connectivity-triggered uploads and connection-progress handling
     * are not both active after provisioning.
     */
    private void registerConnectionReceivers(boolean provisioned) {
        if (provisioned) {
            unregisterConnectivityEventReceiver();
            registerConnectionProgressReceiver();
        } else {
            unregisterConnectionProgressReceiver();
            registerConnectivityEventReceiver();
            registerProvisionReceiver();
        }
    }

    private void registerConnectivityEventReceiver() {
        unregisterConnectivityEventReceiver();
        mConnectivityEventReceiver = new ConnectivityEventReceiver();
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityEventReceiver);
    }

    /**
     * Called only from the constructor, so exactly one force-collect receiver exists per manager.
     */
    private void registerLogUploadCallback() {
        mForceLogUploadReceiver = new ForceLogUploadReceiver();
        EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, mForceLogUploadReceiver);
    }

    /**
     * Nothing unregisters this receiver here; it unsubscribes itself after a successful provision.
     */
    private void registerProvisionReceiver() {
        Log.i(TAG, "Registering ProvisionEventReceiver!");
        mProvisionReceiver = new ProvisionEventReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, mProvisionReceiver);
    }

    /**
     * Checks the error codes present in the skip list of GlobalCMPolicy
     */
    private boolean shouldCollectLogs(int statusCode) {
        // Collection defaults to false, so a missing CMPolicyManager suppresses all logs, while a
        // null error list allows them. Example: skip list [17103] with status 17103 returns false;
        // status 17105 returns true.
        boolean shouldCollect = false;
        CMPolicyManager cmPolicyManager = CMPolicyManager.getInstance();
        if (cmPolicyManager != null) {
            List<Integer> logUploadPolicyList = CMPolicyManager.getInstance().getLogUploadPolicyErrors();
            if (logUploadPolicyList == null || !logUploadPolicyList.contains(statusCode)) {
                shouldCollect = true;
            }
        }
        return shouldCollect;
    }

    /**
     * Clearing the field lets later unregister calls skip the unsubscribe and lets register start
     * fresh.
     */
    private void unregisterBatteryUpdateReceiver() {
        if (mBatteryUpdateReceiver != null) {
            EventCenter.getInstance().unsubscribe(mBatteryUpdateReceiver);
            mBatteryUpdateReceiver = null;
        }
    }

    private void unregisterConnectionProgressReceiver() {
        if (mConnectionProgressReceiver != null) {
            EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
            mConnectionProgressReceiver = null;
        }
    }

    private void unregisterConnectivityEventReceiver() {
        if (mConnectivityEventReceiver != null) {
            EventCenter.getInstance().unsubscribe(mConnectivityEventReceiver);
            mConnectivityEventReceiver = null;
        }
    }

    /**
     * Subscribed only when a CONNECTED event found too little battery; it re-reads the battery
     * through getUploadType rather than using the event's values, and stays subscribed until a
     * later progress status removes it.
     */
    private class BatteryUpdateReceiver extends OMEventReceiver<OMBatteryStatusEvent> {

        @Override
        public void onEvent(OMBatteryStatusEvent event) {
            if (event.isCharging()) {
                mLogUploader.uploadLogs(getUploadType());
            }
        }
    }

    /**
     * Uploads on request whatever the connection state, with the amount still chosen by battery.
     */
    private class UploadLogsReceiver extends OMEventReceiver<OMUploadLogsEvent> {

        public void onEvent(OMUploadLogsEvent event) {
            mLogUploader.uploadLogs(getUploadType());
        }
    }

    private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent> {

        /**
         * Every event except a completed and successful provision is ignored; unsubscribing before
         * switching receivers makes the switch happen once.
         */
        public void onEvent(OMProvisionEvent event) {
            if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                    && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS) {
                Log.i(TAG, String.format(("Provision event received. ProvisionOperationState : %s, ProvisionResult : %s"),
                        event.getOperationState(), event.getResult()));
                //un-subscribe for future provision events
                EventCenter.getInstance().unsubscribe(this);
                //register for connection progress
                registerConnectionReceivers(true);
            }
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {

        /**
         * A log is written only for networks flagged as identified, or for any network when the
         * status code is one of the false-positive errors.
         */
        private void collectLogs(OMConnectionProgressEvent event, WiFiNetwork network) {
            /*
             * Only collect ipass connection logs or connections to false
             * positive networks.
             */
            if (network.isIpassIdentifiedNetwork()
                    || isFalsePositiveError(event.getStatusCode())) {
                Log.collectLog(network.getSSID(), network.getBSSID(), event.getAccumulator(), event.getStatus(), event.getStatusCode());
            }
        }

        /**
         * Only user and auto connections count; other modes get no log for association, IP or
         * connection failures.
         */
        private boolean isClientInitiatedConnection(EnumConnectionMode mode) {
            return mode == EnumConnectionMode.USER_CONN || mode == EnumConnectionMode.AUTO_CONN;
        }

        /*
         * These are the errors that will result in a CONN log being
         * generated when connecting to false positive networks.
         */
        private boolean isFalsePositiveError(int statusCode) {
            // The four status codes that still produce a log on networks that are not identified.
            return statusCode == 17103
                    || statusCode == 17105
                    || statusCode == 17300
                    || statusCode == 18100;
        }

        /**
         * Events for other network types are ignored, which is what makes the WiFiNetwork cast
         * below valid.
         */
        public void onEvent(OMConnectionProgressEvent event) {
            if (event.getNetworkType() == EnumOMNetworkType.WIFI) {
                EnumConnectionStatus status = event.getStatus();
                EnumConnectionMode connectionMode = event.getConnectionMode();
                WiFiNetwork network = (WiFiNetwork) event.getNetwork();
                // The skip-list check comes first, so a skipped code changes nothing, including
                // any pending battery receiver.
                if (shouldCollectLogs(event.getStatusCode())) {
                    switch (status) {
                        // fall-through
                        case ASSOCIATION_FAILED:
                        case IP_CONFIG_FAILED:
                        case CONNECTION_FAILED:
                            // Every status other than CONNECTED cancels a pending
                            // battery-triggered upload before deciding on a log.
                            unregisterBatteryUpdateReceiver();
                            // If auto-connect or user-connect, collect logs.
                            if (isClientInitiatedConnection(connectionMode)) {
                                collectLogs(event, network);
                                break;
                            }
                            break;
                        // fall-through
                        case SERVICE_CHECK_EXCEPTION:
                        case AMION_FAILED:
                        case PRE_AUTH_RESULT_ACTION:
                        case LOGIN_FAILED:
                            // These statuses collect a log for any connection mode, unlike the
                            // failure group above.
                            unregisterBatteryUpdateReceiver();
                            collectLogs(event, network);
                            break;
                        case LOGIN_SUCCESS:
                            unregisterBatteryUpdateReceiver();
                            // A successful login is logged only when its extras are
                            // LoginFailedExtras with a non-empty failover error list; instanceof
                            // is already false for null extras.
                            if (event.getExtras() != null
                                    && event.getExtras() instanceof LoginFailedExtras) {
                                LoginFailedExtras failedExtras = (LoginFailedExtras) event
                                        .getExtras();
                                List<?> failoverErrorList = failedExtras
                                        .getFailoverErrorList();
                                /*
                                 * Generate CONN log if failover errors were
                                 * encountered.
                                 */
                                if (failoverErrorList.size() > 0) {
                                    collectLogs(event, network);
                                }
                            }
                            break;
                        case CONNECTED:
                            // Maintenance runs on every Wi-Fi connect, before and regardless of
                            // the upload decision.
                            JsonLogCollector.getInstance(mContext).performMaintenance();
                            // Upload logs for non-iPass networks or iPass open access networks
                            if (!network.isIpassIdentifiedNetwork()
                                    || (network.isIpassIdentifiedNetwork() && OAAUtil.isOpenAccess(network.getCurrentAuthRecord()))) {
                                // Example: unplugged below the threshold gives UPLOAD_NONE, so the
                                // battery receiver is set up to upload once charging is reported.
                                int uploadType = getUploadType();
                                if (uploadType == JsonLogConstants.UPLOAD_NONE) {
                                    registerBatteryUpdateReceiver();
                                } else {//upload logs, no need to register battery receiver
                                    unregisterBatteryUpdateReceiver();
                                    mLogUploader.uploadLogs(uploadType);
                                }
                            }
                            break;
                        default:
                            unregisterBatteryUpdateReceiver();
                            break;
                    }
                } else {
                    Log.i(TAG, "Error Code ", event.getStatusCode(), " present in the skip list of GlobalCMPolicy.Not generating logs");
                }
            }
        }
    }

    private class ForceLogUploadReceiver extends OMEventReceiver<OMForceCollectLogsEvent> {

        @Override
        public void onEvent(final OMForceCollectLogsEvent event) {
            // Collection and upload run on a new iPassThread, off the thread that delivered the
            // event, and the collect calls are synchronous within it.
            new iPassThread(new Runnable() {

                @Override
                public void run() {
                    // Each case increments that log type's counter, collects under the current
                    // transaction id, then resets the id so later logs get a new one. An unmatched
                    // type collects nothing but still uploads.
                    switch (event.getLogType()) {
                        case JsonLogConstants.ACTIVATION:
                            com.sollevel.jsonlog.activation.Log.incrementCounter();
                            JsonLogCollector.getInstance(mContext).collectActivationLogsInSync(com.sollevel.jsonlog.activation.Log.getTransactionId(), event.getReason());
                            com.sollevel.jsonlog.activation.Log.resetTransactionId();
                            break;
                        case JsonLogConstants.CNC:
                            com.sollevel.jsonlog.cnc.Log.incrementCounter();
                            JsonLogCollector.getInstance(mContext).collectCncLogsInSync(com.sollevel.jsonlog.cnc.Log.getTransactionId(),
                                    event.getFailureType(), event.getHttpStatusCode(), event.getReason(), event.isServiceConfigPresent(), event.getClientStatus());

                            com.sollevel.jsonlog.cnc.Log.resetTransactionId();
                            break;
                        case JsonLogConstants.CONNECTION:
                            Log.incrementCounter();
                            // The connection case passes empty strings, null and false instead of
                            // details of a specific network.
                            JsonLogCollector.getInstance(mContext).collectConnectionLogsInSync(Log.getTransactionId(), "", "", null, false);
                            Log.resetTransactionId();
                            break;
                    }
                    // This upload uses the event's callback rather than a battery-based upload
                    // type.
                    mLogUploader.uploadLogs(event.getLogUploadCallback());
                }
            }).start();
        }
    }

    private class ConnectivityEventReceiver extends OMEventReceiver<OMConnectivityEvent> {

        /**
         * Before provisioning, any Wi-Fi connectivity event triggers an upload sized by battery,
         * with no check of connection status.
         */
        public void onEvent(OMConnectivityEvent event) {
            if (NetworkUtil.isWiFiType(event.getNetworkType())) {
                mLogUploader.uploadLogs(getUploadType());
            }
        }
    }
}
