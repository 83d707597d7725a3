/*
 * Android Handler that runs Wi-Fi scanning as two self-rescheduling delayed messages: an
 * active-scan message that asks WifiUtil to start a scan, and a passive-scan message that only
 * re-broadcasts the latest results as an OMWiFiScanResultEvent. Screen on/off and Wi-Fi
 * enabled/disabled events start or cancel the loop. Scan-request events set mScanRequestInterval,
 * which replaces the default active period until an end event sets it back to 0. In persistent
 * mode active scans run every 15 s with no passive polling, and the active message survives
 * removal; otherwise active scans run every 60 s and passive polls every 15 s. The three receivers
 * held in fields are added by registerEvent and dropped by unregisterEvent.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.osplugin.Initializer;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;

/**
 * Manages scanning of WiFi
 */
@SuppressWarnings("unchecked")
class WifiHandler extends Handler {
    private static String TAG = "OM.WifiHandler";
    private Context mContext;
    private ScreenEventReceiver mScreenReceiver;
    private ScanRequestReceiver mScanRequestReceiver;
    private ScanRequestEndReceiver mScanRequestEndReceiver;

    /**
     * When true, active scans use the 15 s period, passive polling is never queued, and
     * removeFutureWifiScans keeps the pending active message.
     */
    private boolean mIsPersistentScan;
    private long mScanRequestInterval; // how frequently the scans should be requested


    /**
     * At most one message of each kind stays queued: active messages are removed before resending,
     * and passive ones are only sent when none is pending.
     */
    private static final int HMSG_POLLING_ACTIVE_SCAN = 0;
    private static final int HMSG_POLLING_PASSIVE_SCAN = 1;

    private static final int INTERVAL_FIFTEEN_SECONDS_MILLIS = 15 * 1000; // 15s
    private static final int INTERVAL_ONE_MINUTE_MILLIS = 60 * 1000; // 60s

    public WifiHandler(Context context, boolean isPersistentScan) {
        mContext = context;
        mIsPersistentScan = isPersistentScan;
        mScanRequestInterval = 0;
        mScreenReceiver = new ScreenEventReceiver();
        mScanRequestReceiver = new ScanRequestReceiver();
        mScanRequestEndReceiver = new ScanRequestEndReceiver();

        // subscribed once here and never unsubscribed
        WifiStateEventReceiver wifiStateEventReceiver = new WifiStateEventReceiver();
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateEventReceiver);

        Initializer.getInstance(mContext).registerWifiIntents();
    }

    /**
     * No new scan is started here; the last known results are broadcast, and nothing is sent when
     * they are null.
     */
    private void broadcastScanResultEvent() {
        List<ScanResult> scanResults = WifiUtil.getsInstance(mContext).getScanResult();
        if (scanResults != null) {
            OMWiFiScanResultEvent sre = new OMWiFiScanResultEvent(scanResults);
            EventCenter.getInstance().broadcast(sre);
        }
    }
    /**
     * Removing first means the newest delay wins: with a 60 s message pending, a call with 15000
     * leaves only the 15 s message.
     */
    private void enqueueActiveScanMessage(long timeFromNow) {
        removeActiveScanMessage(); // get rid of the existing active scan messages in the queue
        sendEmptyMessageDelayed(HMSG_POLLING_ACTIVE_SCAN, timeFromNow);
    }

    private void enqueueNextActiveScan() {
        enqueueActiveScanMessage(mIsPersistentScan ? INTERVAL_FIFTEEN_SECONDS_MILLIS : INTERVAL_ONE_MINUTE_MILLIS);
    }

    private void enqueueNextPassiveScan() {
        if (!mIsPersistentScan) // no passive polling while scanning persistently
            enqueuePassiveScanMessage(INTERVAL_FIFTEEN_SECONDS_MILLIS);
    }

    /**
     * Unlike the active path, a pending passive message keeps its original delay, so repeated
     * calls cannot push it later.
     */
    private void enqueuePassiveScanMessage(long timeFromNow) {
        if (!hasMessages(HMSG_POLLING_PASSIVE_SCAN))
            sendEmptyMessageDelayed(HMSG_POLLING_PASSIVE_SCAN, timeFromNow);
    }

    /** schedule the next scan after some interval */
    private void enqueueScan() {
        enqueueNextActiveScan(); // schedule regular scan next
        enqueueNextPassiveScan();
    }

    private boolean isScanIntervalDefined() {
        // scan interval could be 0 if OM has not received any scan requests
        return mScanRequestInterval > 0;
    }

    /**
     * The screen turning on restarts the whole loop; turning it off cancels the passive scans and,
     * unless persistent, the active scans too.
     */
    private void onScreenEvent(boolean isScreenOn) {
        if (isScreenOn) {
            startPeriodicWifiScan();
        } else {
            removeFutureWifiScans();
        }
    }

    private void onWiFiStateChange(boolean isWiFiEnabled) {
        if (isWiFiEnabled) {
            startPeriodicWifiScan();
        } else {
            removeFutureWifiScans();
        }
    }

    private void removeActiveScanMessage() {
        if (hasMessages(HMSG_POLLING_ACTIVE_SCAN)) {
            Log.i(TAG, "removing active scan message");
            removeMessages(HMSG_POLLING_ACTIVE_SCAN);
        }
    }

    private void removeFutureWifiScans(boolean isActiveScan) {
        if (isActiveScan) {
            Log.i(TAG, "removing pending active wifi scan");
            removeActiveScanMessage();
        } else {
            Log.i(TAG, "removing pending passive wifi scan");
            removePassiveScanMessage();
        }
    }

    private void removePassiveScanMessage() {
        if (hasMessages(HMSG_POLLING_PASSIVE_SCAN)) {
            Log.i(TAG, "removing passive scan message");
            removeMessages(HMSG_POLLING_PASSIVE_SCAN);
        }
    }

    /**
     * Called right after mScanRequestInterval is set to the same value, so a zero interval only
     * triggers the immediate scan and leaves the current schedule as it is.
     */
    private void scanRequest(long interval) {
        startWifiScan(); // start scan immediately
        if (isScanIntervalDefined()) {
            removeActiveScanMessage();
            enqueueActiveScanMessage(interval);
        }
    }

    /**
     * A denied scan request is only logged and never retried; the next queued active message tries
     * again.
     */
    private void startWifiScan() {
        WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);
        if (wifiUtil.isWifiEnabled()) {
            if (!wifiUtil.startScan())
                Log.e(TAG, "startWifiScan request denied");
            else
                Log.d(TAG, "startWifiScan request succeeded");
        } else {
            Log.i(TAG, "wifi is disabled");
        }
    }

    /** Runs a scan of the given kind and schedules the next one; does nothing while wifi is disabled */
    private void startandEnqueueWifiScan(boolean isActiveScan) {
        // The message is consumed without rescheduling while Wi-Fi is off, so polling stops until
        // a Wi-Fi-enabled or screen-on event calls startPeriodicWifiScan.
        if (!WifiUtil.getsInstance(mContext).isWifiEnabled())
                return;

        if (isActiveScan) {
            removeActiveScanMessage();
            startWifiScan();
            // E.g. after a request with 30000 ms the next active scan comes in 30 s; with the
            // interval back at 0 it comes in 15 s (persistent) or 60 s.
            if (isScanIntervalDefined())
                enqueueActiveScanMessage(mScanRequestInterval); // schedule next active scan at a defined interval
            else
                enqueueNextActiveScan(); // interval = last active scan + pre-defined interval
        } else {
            // A passive poll reschedules itself only when not persistent, through
            // enqueueNextPassiveScan.
            removePassiveScanMessage();
            broadcastScanResultEvent();
            enqueueNextPassiveScan();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case HMSG_POLLING_ACTIVE_SCAN:
            Log.v(TAG,  "POLLING_ACTIVE_SCAN");
            startandEnqueueWifiScan(true);
            break;

        case HMSG_POLLING_PASSIVE_SCAN:
            Log.v(TAG,  "POLLING_PASSIVE_SCAN");
            startandEnqueueWifiScan(false);
            break;
        }
    }

    public void registerEvent() {
        EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenReceiver);
        EventCenter.getInstance().subscribe(OMActiveWiFiScanRequestEvent.class, mScanRequestReceiver);
        EventCenter.getInstance().subscribe(OMActiveWiFiScanEndRequestEvent.class, mScanRequestEndReceiver);
    }

    /**
     * Passive messages are always removed, so in persistent mode a screen-off or Wi-Fi-off event
     * leaves active scanning queued.
     */
    public void removeFutureWifiScans() {
        if (!mIsPersistentScan) { // a persistent scan keeps its active scan queued
            removeActiveScanMessage();
        }
        removePassiveScanMessage();
    }

    /**
     * Serialised on the handler so concurrent starts cannot queue two sets of scans; nothing
     * happens while Wi-Fi is disabled.
     */
    protected void startPeriodicWifiScan() {
        synchronized (this) {
            if (WifiUtil.getsInstance(mContext).isWifiEnabled()) {
                removeFutureWifiScans(); // avoid duplicates/enqueuing an extra set of scans
                startWifiScan(); // kick-start scan immediately, then enqueue next set of scans in the background
                // This schedules the next scans from now, so the first repeat comes one full
                // period after the scan just started.
                enqueueScan();
            }
        }
    }

    public void unregisterEvent() {
        EventCenter.getInstance().unsubscribe(mScreenReceiver);
        EventCenter.getInstance().unsubscribe(mScanRequestReceiver);
        EventCenter.getInstance().unsubscribe(mScanRequestEndReceiver);
    }

    private class ScanRequestEndReceiver extends OMEventReceiver<OMActiveWiFiScanEndRequestEvent> {
        @Override
        public void onEvent(OMActiveWiFiScanEndRequestEvent osre) {
            synchronized (this) {
                Log.i(TAG, "received scan request end");
                // A pending active message keeps the delay it was queued with; only the scans
                // scheduled after it fall back to the default periods.
                mScanRequestInterval = 0; // reset the frequency
            }
        }
    }

    private class ScanRequestReceiver extends OMEventReceiver<OMActiveWiFiScanRequestEvent> {
        @Override
        public void onEvent(OMActiveWiFiScanRequestEvent osre) {
            synchronized (this) {
                if (osre != null) {
                    // The requested interval, in milliseconds, becomes the active period used by
                    // later polling until an end event resets it.
                    mScanRequestInterval = osre.getInterval();
                    scanRequest(mScanRequestInterval);
                    Log.d(TAG, "received scan request for interval: ", mScanRequestInterval, " ms");
                }
            }
        }
    }

    private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                boolean isScreenOn = event.isScreenOn();
                onScreenEvent(isScreenOn);
            }
        }
    }

    private class WifiStateEventReceiver extends OMEventReceiver<OMWiFiStateChangeEvent> {
        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            if (event != null) {
                int currentWiFiState = event.getCurrentWiFiState();
                // Transitional and unknown states such as enabling or disabling are ignored; only
                // the final enabled and disabled states start or stop scanning.
                if (currentWiFiState == WifiManager.WIFI_STATE_ENABLED)
                    onWiFiStateChange(true);
                else if (currentWiFiState == WifiManager.WIFI_STATE_DISABLED)
                    onWiFiStateChange(false);
            }
        }
    }
}
