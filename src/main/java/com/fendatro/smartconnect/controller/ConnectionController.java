/*
 * Watches the current Wi-Fi connection and drops it when it fails the active preference profile's
 * quality thresholds or when its signal stays weak. A single instance subscribes to profile,
 * connection-progress, screen and RSSI events. A Wi-Fi connect posts a mini speed test to a
 * dedicated handler thread, where shouldDeferSpeedTest may hold it back or re-post it. Test
 * results arrive through listener callbacks that compare latency and bandwidth with the profile
 * thresholds, then either disconnect or schedule the next test after the profile's check interval.
 * Receivers, handler and callbacks all share the flags speedTestRunning, deferredWhat, screenOn
 * and rssiLow.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.autoconnect.ActiveNetwork;
import com.fendatro.smartconnect.autoconnect.SmcConnectionManager;
import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;
import com.fendatro.smartconnect.connection.speedtest.PingStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestManager;
import com.sollevel.aid.AidRecordManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActiveInterfaceMonitorUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This class performs different kinds of Speed test as per the SMCPreferenceProfile and
 * disconnects from WiFi networks that fail the QoE thresholds or have a low RSSI
 */
public class ConnectionController {
    /**
     * Guards pendingSpeedTestIds, so that adding an id cannot interleave with the
     * remove-then-clear loop in cancelPendingSpeedTests.
     */
    private static final Object lock = new Object();

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ConnectionController instance;
    /**
     * Message codes of delayed tests posted after a passing result, kept so that disconnect or
     * suspend can pull them from the handler queue. The same code can appear more than once.
     */
    private static ArrayList<Integer> pendingSpeedTestIds;
    private final Context context;

    private final SpeedTestManager speedTestManager;
    /**
     * Set when a test starts and cleared by its listener's terminal state or by onDisconnected;
     * while set, startSpeedTest and startLatencyTest do nothing.
     */
    private boolean speedTestRunning = false;
    /**
     * Set while the signal is below the disconnect threshold and a delayed RSSI recheck is
     * pending; while set, speed tests are re-posted instead of run.
     */
    private boolean rssiLow = false;
    /**
     * Starts true and follows screen events; when false, tests are parked in deferredWhat and a
     * failing latency result is treated as a pass.
     */
    private boolean screenOn = true;
    /**
     * Latest reported RSSI, read later by handleRssiBelowThreshold when the delayed recheck fires.
     */
    private int rssi = 0;
    /**
     * Wall-clock millis of the last connectivity test triggered here; the initial 0 makes the
     * first foreground check count as expired.
     */
    private long lastConnectivityTestTime = 0;

    private ScreenEventReceiver screenEventReceiver;
    private ConnectionProgressReceiver connectionProgressReceiver;
    private WifiRssiReceiver wifiRssiReceiver;
    private ProfileChangeReceiver profileChangeReceiver;

    private final SmcConnectionManager networkManager;
    /**
     * Refreshed from the active network on connect and on each evaluation, and set to null on
     * disconnect; tests only start while it is non-null.
     */
    private WifiNetworkInfo currentWifiNetwork;
    /**
     * Stays null if the profile manager is missing or throws, in which case evaluation and RSSI
     * handling just log or return.
     */
    private ISMCPreferenceProfile profile;
    /**
     * With the USER_CONN default, isQoeCheckNeeded returns false for any network until onConnected
     * stores the real mode of the connection.
     */
    private EnumConnectionMode connectionMode;

    private static HandlerThread handlerThread;
    private static SpeedTestHandler speedTestHandler;
    /**
     * Holds the message code of one test held back for screen-off or a stale connectivity check,
     * and 0 when there is none. It has a single slot, so a later deferral overwrites an earlier
     * one. It is replayed when CONNECTIVITY_CHECK_PASSED arrives.
     */
    private static int deferredWhat;
    /**
     * Null when active-interface monitoring is off in the profile; rebuilt on profile change and
     * resume, and set to null on suspend.
     */
    private ActiveInterfaceMonitorUtil activeInterfaceMonitor;

    /**
     * check is QoE failing check is needed for this connectivity
     *
     * @param network        : current network
     * @param connectionMode mode of connectivity
     * @return true if QoE check is needed for this connection else false
     */
    static boolean isQoeCheckNeeded(WifiNetworkInfo network, EnumConnectionMode connectionMode) {
        // Skips the check for a non-null network that is not auto-connectable and not managed, for
        // any network in USER_CONN mode, or for a preferred network that is not managed. A
        // preferred network with the managed flag, in a mode other than USER_CONN, still gets
        // checked. A null network falls through and returns true.
        if (network != null &&
                ((!network.isAutoConnectable() && !network.getManagedQoEFlag()) || connectionMode == EnumConnectionMode.USER_CONN ||
                        (network.getPreferredFlag() && !network.getManagedQoEFlag()))) {
            Log.i("SMCController", String.format("Don't perform QoE check because current network is " +
                    "user initiated or preferred network, having managed = %b", network.getManagedQoEFlag()));
            return false;
        }
        return true;
    }

    private ConnectionController(Context context, SmcConnectionManager networkManager) {
        this.context = context;
        speedTestManager = new SpeedTestManager(context, false);
        this.networkManager = networkManager;
        connectionMode = EnumConnectionMode.USER_CONN;
        screenEventReceiver = new ScreenEventReceiver();
        connectionProgressReceiver = new ConnectionProgressReceiver();
        wifiRssiReceiver = new WifiRssiReceiver();
        profileChangeReceiver = new ProfileChangeReceiver();
        // The static list is only created here, so it exists after the first getInstance call.
        pendingSpeedTestIds = new ArrayList<>();

        // The thread has to be started before getLooper, which waits until its looper is ready.
        // From then on, every speed-test and RSSI message runs on this thread and not on the
        // thread that posts it.
        handlerThread = new HandlerThread("SMCController_handler");
        handlerThread.start();
        speedTestHandler = new SpeedTestHandler(handlerThread.getLooper());

        // If loading fails, profile stays null and later evaluations log that the profile does not
        // exist instead of throwing.
        try {
            PreferenceProfileManager profileManager = SolleVel.getSMCPreferenceProfileManager();
            if (profileManager != null) {
                profile = profileManager.getActive();
            }
        } catch (SMCException ex) {
            ex.printStackTrace();
        }
        // Must come after the profile is loaded, because the monitor's settings are read from the
        // profile.
        activeInterfaceMonitor = createActiveInterfaceMonitor();

        AidRecordManager aidmgr = AidRecordManager.getInstance(context);
        if (aidmgr != null)
            aidmgr.initialize();

        // Subscriptions come last, so an event arriving right away finds the handler and receivers
        // already built.
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventReceiver);
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, wifiRssiReceiver);

        // Schedule Connectivity Check Job
        scheduleConnectivityCheckJob();
    }

    /**
     * Listener for Latency test started by ConnectionController
     */
    private class LatencyTestListener implements SpeedTestManager.LatencyCallback {
        @Override
        public void onNotify(PingStats pingStats) {
            // Any callback means the latency test ran, so a parked request is dropped rather than
            // replayed.
            deferredWhat = 0;
            String state = pingStats.getState();
            // States other than the two checked here leave speedTestRunning unchanged, so no new
            // test can start until a terminal state arrives.
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                speedTestRunning = false;
                Log.i("SMCController", "latency Speed test completed");
                onLatencyTestCompleted(pingStats);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                speedTestRunning = false;
                Log.i("SMCController", "Speed test failed, check connectivity");
                // A failed test only triggers a connectivity test. No follow-up ping is scheduled
                // from this path.
                networkManager.testConnectivity();
            }
        }
    }

    /**
     * Re-reads the active network, since it may have changed while the test ran. Nothing happens
     * unless it is Wi-Fi and needs a QoE check.
     */
    private void onLatencyTestCompleted(PingStats pingStats) {
        ActiveNetwork currentNetwork = networkManager.getActiveNetwork();
        if (currentNetwork != null && currentNetwork instanceof WifiNetworkInfo) {
            currentWifiNetwork = (WifiNetworkInfo) currentNetwork;
            boolean qoeCheckNeeded = isQoeCheckNeeded(currentWifiNetwork, connectionMode);
            if (!qoeCheckNeeded) {
                return;
            }
            try {
                Log.i("SMCController", "Latency Speed test stats ::", Float.toString(pingStats.getLatency()));
                if (profile != null) {
                    ConnectionThresholds thresholds = profile.getQoEWiFiParam();
                    if (profile.getIsQoECheckWiFi() && thresholds != null) {
                        // Passes when the screen is off or the threshold is at least the measured
                        // latency. With a threshold of 150 and a latency of 80, the next ping is
                        // scheduled. With a latency of 200 and the screen on, the network is
                        // disconnected.
                        if (!screenOn || profile.getQoEWiFiParam().getLatencyThreshold() >= pingStats.getLatency()) {
                            Log.i("SMCController", "Current network pass QoE threshold or screen off");
                            // An interval of 0 or less stops periodic pings after this result.
                            if (profile.getQoECheckIntervalWiFi() > 0) {
                                // The id is recorded before posting so that
                                // cancelPendingSpeedTests can remove the queued message.
                                addPendingSpeedTest(SpeedTestHandler.WHAT_PING);
                                speedTestHandler.sendEmptyMessageDelayed(SpeedTestHandler.WHAT_PING, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
                            }
                        } else {
                            Log.i("SMCController", String.format("QoE failed on current " +
                                            "network because required latency= %d is better" +
                                            " quality than actual latency= %.01f disconnecting from network=%s",
                                    thresholds.getLatencyThreshold(),
                                    pingStats.getLatency(),
                                    currentWifiNetwork != null ? currentWifiNetwork.getSsid() : ""));
                            networkManager.disconnect(currentWifiNetwork, true,
                                    new Integer(21));
                        }
                    } else {
                        Log.i("SMCController", "QoE check is not enabled for this preference profile");
                    }
                } else {
                    Log.w("SMCController", "Preference profile doesn't exist");
                }
            } catch (SMCException ex) {
                Log.w("SMCController", ex.toString());
            }
        }
    }

    /**
     * Handler class for speed test messages
     */
    class SpeedTestHandler extends Handler {
        /**
         * These codes share one message queue with the RSSI recheck; removal by code removes every
         * queued message with that code.
         */
        static final int WHAT_FULL_SPEED_TEST = 1;
        static final int WHAT_MINI_SPEED_TEST = 2;
        static final int WHAT_PING = 3;
        static final int WHAT_RSSI_CHECK = 10;

        SpeedTestHandler(Looper looper) {
            super(looper);
        }

        /**
         * @return true if the speed test may start now, false if it was deferred
         */
        private boolean shouldDeferSpeedTest(Message msg, boolean isForeground) {
            // Returns true only when the test may run now. If the screen is off, the request is
            // parked in deferredWhat and not re-posted. If it is a foreground request and more
            // than 5 minutes have passed, a connectivity test runs and the request is parked until
            // it passes. For example, a last test at T and a request at T+301 s counts as expired.
            // If the interface is busy or RSSI is low, the request is re-posted after 60 s and not
            // parked.
            if (!screenOn) {
                // If screen off then don't perform speed test
                // Speed test request is saved for later
                deferredWhat = msg.what;
                return false;
            }

            // Test connectivity first if the last connectivity test was done more than 5 minutes ago
            boolean isConnectivityExpired = (System.currentTimeMillis() > (lastConnectivityTestTime + 5 * 60 * 1000));
            // Background requests (isForeground false) skip the connectivity pre-check and only
            // face the busy and low-RSSI checks.
            if (isConnectivityExpired && isForeground) {
                Log.i("SMCController", "testConnectivity before running speed test");
                networkManager.testConnectivity();
                lastConnectivityTestTime = System.currentTimeMillis();
                deferredWhat = msg.what;
                return false;
            } else if ((activeInterfaceMonitor != null && activeInterfaceMonitor.isActiveInterfaceInUse()) || rssiLow) {
                // Postpone SpeedTest for 1 minute then re-evaluate again
                // if active interface still in use
                speedTestHandler.sendEmptyMessageDelayed(msg.what, 60 * 1000);
                Log.i("SMCController", "Active interface is busy defer Speed Test for time being");
                return false;
            }
            return true;
        }

        @Override
        public void handleMessage(Message msg) {
            // All test codes go through shouldDeferSpeedTest first; the RSSI recheck does not.
            switch (msg.what) {
                case WHAT_FULL_SPEED_TEST:
                    if (!shouldDeferSpeedTest(msg, true))
                        return;
                    Log.i("SMCController", "Start full Speed Test");
                    startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
                    break;

                case WHAT_MINI_SPEED_TEST:
                    // onConnected posts a Boolean false here, so the first test after connecting
                    // skips the connectivity pre-check. A message with no obj, such as the one
                    // posted on a profile change, counts as foreground.
                    boolean isForeground = true;
                    if (msg.obj != null && msg.obj instanceof Boolean)
                        isForeground = (boolean) msg.obj;
                    if (!shouldDeferSpeedTest(msg, isForeground))
                        return;
                    Log.i("SMCController", "Start mini Speed Test");
                    startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
                    break;

                case WHAT_PING:
                    if (!shouldDeferSpeedTest(msg, true))
                        return;
                    Log.i("SMCController", "Start latency Speed Test");
                    startLatencyTest();
                    break;

                // This will check for RSSI value above than threshold or not
                case WHAT_RSSI_CHECK:
                    Log.i("SMCController", "checking for RSSI above than threshold or not");
                    // After the recheck, execution continues into default, so each RSSI check also
                    // logs its code at error level.
                    handleRssiBelowThreshold();
                    // falls through to default

                default:
                    Log.e("SMCController", "received:", msg.what);
                    break;
            }
        }
    }

    /**
     * perform download speed test
     *
     * @param mode test mode i.e. mini or full
     */
    private void startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode mode) {
        // A request is dropped silently if a test is already running or there is no current Wi-Fi
        // network.
        if (!speedTestRunning && currentWifiNetwork != null) {
            speedTestRunning = true;
            speedTestManager.startTest(new SpeedTestListener(), mode);
        }
    }

    /**
     * Perform a latency test
     */
    private void startLatencyTest() {
        if (!speedTestRunning && currentWifiNetwork != null) {
            speedTestRunning = true;
            speedTestManager.startLatencyTest(new LatencyTestListener());
        }
    }

    /**
     * Create an instance of ConnectionController
     */
    public static ConnectionController getInstance(Context context, SmcConnectionManager networkManager) {
        // There is no locking here, and the arguments only matter on the first call; later calls
        // return the existing instance whatever is passed.
        if (instance == null) {
            instance = new ConnectionController(context, networkManager);
        }
        return instance;
    }

    /**
     * Listener for speed test started by ConnectionController
     */
    private class SpeedTestListener implements SpeedTestManager.StatsCallback {
        @Override
        public void onNotify(final SMCSpeedTestStats speedTestStats) {
            String state = speedTestStats.getState();
            // Any callback means the test ran, so a parked request is dropped rather than
            // replayed.
            deferredWhat = 0;
            // Only the upload-completed state counts as a full run; the failure state with a
            // positive latency is still judged, but as a partial run.
            if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                speedTestRunning = false;
                Log.i("SMCController", "Speed test completed");
                evaluateSpeedTest(speedTestStats, true);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                speedTestRunning = false;
                // A positive latency is taken as evidence that the latency and download stages
                // produced data worth judging.
                if (speedTestStats.getLatency() > 0) {
                    // If the upload test completed state is not received, but we do have
                    // meaningful data from the latency and download tests, then evaluate the
                    // current network against the preference profile settings same as if the upload
                    // test had succeeded.
                    evaluateSpeedTest(speedTestStats, false);
                } else {
                    Log.i("SMCController", "Speed test failed");
                }
            }
        }
    }

    private void addPendingSpeedTest(int type) {
        // Callers can be listener callbacks or the handler, so the list is only touched under the
        // lock.
        synchronized (lock) {
            pendingSpeedTestIds.add(Integer.valueOf(type));
        }
    }

    /**
     * evaluate speed test results and take action accordingly
     *
     * @param speedTestStats latency and bandwidth information from speed test
     * @param isUploadTestComplete: true if whole speed test including upload test completed
     */
    private void evaluateSpeedTest(SMCSpeedTestStats speedTestStats, boolean isUploadTestComplete) {
        // Re-reads the active network and updates currentWifiNetwork before judging, so a
        // disconnect targets the network that is active now.
        ActiveNetwork currentNetwork = networkManager.getActiveNetwork();
        if (currentNetwork != null && currentNetwork instanceof WifiNetworkInfo) {
            currentWifiNetwork = (WifiNetworkInfo) currentNetwork;
            boolean qoeCheckNeeded = isQoeCheckNeeded(currentWifiNetwork, connectionMode);
            if (!qoeCheckNeeded) {
                return;
            }
            try {
                Log.i("SMCController", "Speed test stats ::", speedTestStats.toString());
                if (profile != null) {
                    ConnectionThresholds thresholds = profile.getQoEWiFiParam();
                    if (profile.getIsQoECheckWiFi() && thresholds != null) {

                        // Raw rates are scaled by about 1/1024 before being compared with the
                        // thresholds; a raw 10240 becomes about 10.0.
                        double averageDlBw = speedTestStats.getAverageDownloadRate() * 0.000976562;
                        double averageUlBw = speedTestStats.getAverageUploadRate() * 0.000976562;
                        // If the upload test did not complete, judge the network by its average round-trip time first
                        if (!isUploadTestComplete && thresholds.getLatencyThreshold() < speedTestStats.getAverageRttTime()) {
                            Log.i("SMCController", String.format("QoE failed on current " +
                                            "network because required latency= %d is better" +
                                            " quality than actual average latency= %.01f disconnecting from network=%s",
                                    thresholds.getLatencyThreshold(),
                                    speedTestStats.getAverageRttTime(),
                                    currentWifiNetwork != null ? currentWifiNetwork.getSsid() : ""));
                            networkManager.disconnect(currentWifiNetwork, true, new Integer(21));
                        } else if (thresholds.getLatencyThreshold() < speedTestStats.getLatency() ||
                                (averageDlBw < thresholds.getDownloadSpeedThreshold() &&
                                        averageUlBw < thresholds.getUploadSpeedThreshold())) {

                            Log.i("SMCController", String.format("QoE failed on current network " +
                                            "because required latency= %d, downloadRate=%d, " +
                                            "uploadRate=%d  is better quality than actual latency= %.01f, " +
                                            "downloadRate=%.01f, uploadRate=%.01f disconnecting " +
                                            "from network= %s",
                                    thresholds.getLatencyThreshold(),
                                    thresholds.getDownloadSpeedThreshold(),
                                    thresholds.getUploadSpeedThreshold(),
                                    speedTestStats.getLatency(),
                                    averageDlBw,
                                    averageUlBw,
                                    currentWifiNetwork != null ? currentWifiNetwork.getSsid() : ""));
                            networkManager.disconnect(currentWifiNetwork, true, new Integer(21));
                        } else {
                            Log.i("SMCController", "Current network pass QoE threshold");
                            // The interval is in seconds; 300 becomes a delay of 300000 ms. The
                            // speed-test mode chooses which kind of test comes next.
                            if (profile.getQoECheckIntervalWiFi() > 0) {

                                ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode = profile.getSpeedTestModeOnWiFi();
                                switch (speedTestMode) {
                                    case LATENCY_ONLY:
                                        addPendingSpeedTest(SpeedTestHandler.WHAT_PING);
                                        speedTestHandler.sendEmptyMessageDelayed(SpeedTestHandler.WHAT_PING, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
                                        break;
                                    case MINI_TEST:
                                        addPendingSpeedTest(SpeedTestHandler.WHAT_MINI_SPEED_TEST);
                                        speedTestHandler.sendEmptyMessageDelayed(SpeedTestHandler.WHAT_MINI_SPEED_TEST, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
                                        break;
                                    case FULL_TEST:
                                        addPendingSpeedTest(SpeedTestHandler.WHAT_FULL_SPEED_TEST);
                                        speedTestHandler.sendEmptyMessageDelayed(SpeedTestHandler.WHAT_FULL_SPEED_TEST, TimeUnit.SECONDS.toMillis(profile.getQoECheckIntervalWiFi()));
                                        break;
                                    // An unrecognised mode ends periodic testing until another
                                    // event posts a test.
                                    default:
                                        Log.w("SMCController", "Unknown Speed test mode");
                                }
                            }
                        }
                    } else {
                        Log.i("SMCController", "QoE check is not enabled for this preference profile or this network");
                    }
                } else {
                    Log.w("SMCController", "Preference profile doesn't exist");
                }
            } catch (SMCException ex) {
                Log.w("SMCController", ex.toString());
            }
        }
    }

    private class ProfileChangeReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent> {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent omPreferenceProfileChangeEvent) {
            try {
                Log.w("SMCController", "Preference profile is changed");
                PreferenceProfileManager profileManager = SolleVel.getSMCPreferenceProfileManager();
                if (profileManager != null) {
                    // The new profile is stored before the monitor is rebuilt, because
                    // createActiveInterfaceMonitor reads profile.
                    profile = profileManager.getActive();
                    activeInterfaceMonitor = createActiveInterfaceMonitor();
                    ActiveNetwork activeNetwork = networkManager.getActiveNetwork();

                    // If the profile changes while connected to WiFi
                    if (profile != null && profile.getIsQoECheckWiFi() && !speedTestRunning &&
                            activeNetwork != null && activeNetwork instanceof WifiNetworkInfo) {
                        // Posted with no obj, so this test counts as foreground and may first run
                        // a connectivity test if the last one is more than 5 minutes old.
                        speedTestHandler.sendEmptyMessage(SpeedTestHandler.WHAT_MINI_SPEED_TEST);
                    }
                }
            } catch (SMCException ex) {
                Log.e("SMCController", "PreferenceProfileChangeReceiver exception ", ex.toString());
            }
        }
    }

    private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent omScreenEvent) {
            // Every screen event updates screenOn, which shouldDeferSpeedTest and the latency
            // check read.
            if(omScreenEvent != null)
                onScreenEvent(omScreenEvent.isScreenOn());
        }
    }

    private void onScreenEvent(boolean isScreenOn) {
        screenOn = isScreenOn;
        // Screen-on triggers a connectivity test only if more than 2 minutes have passed; a last
        // test at T and screen-on at T+90 s does nothing. The timestamp it sets also resets the
        // 5-minute pre-check in shouldDeferSpeedTest.
        if (isScreenOn && System.currentTimeMillis() > (lastConnectivityTestTime + 2 * 60 * 1000)) {
            Log.i("SMCController", "testConnectivity onScreenEvent when time elapsed");
            networkManager.testConnectivity();
            lastConnectivityTestTime = System.currentTimeMillis();
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent omConnectionProgressEvent) {
            Log.d("SMCController", "OMConnectionProgressEvent " + omConnectionProgressEvent.getStatus().toString());
            // Events for other network types are ignored.
            if (omConnectionProgressEvent.getNetworkType() == EnumOMNetworkType.WIFI) {
                if (omConnectionProgressEvent.getStatus() == EnumConnectionStatus.CONNECTED) {
                    onConnected(omConnectionProgressEvent);
                }
                else if(omConnectionProgressEvent.getStatus() == EnumConnectionStatus.DISCONNECTED ||
                        omConnectionProgressEvent.getStatus() == EnumConnectionStatus.RE_LOGIN ||
                        omConnectionProgressEvent.getStatus() == EnumConnectionStatus.CONNECTED_WALLED){
                    onDisconnected();
                }
                else if(omConnectionProgressEvent.getStatus() == EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED){
                    // The parked test is replayed once and the slot is cleared, so a later pass
                    // does not run it again.
                    if (deferredWhat != 0) {
                        speedTestHandler.sendEmptyMessage(deferredWhat);
                        deferredWhat = 0;
                    }
                }
            }
        }
    }

    /**
     * On connected state perform speed test and connectivity test if requires
     */
    private void onConnected(OMConnectionProgressEvent omConnectionProgressEvent) {
        Log.i("SMCController", "Received connected event");
        ActiveNetwork currentNetwork = networkManager.getActiveNetwork();
        if (currentNetwork != null && currentNetwork instanceof WifiNetworkInfo) {
            currentWifiNetwork = (WifiNetworkInfo) currentNetwork;
            // A test runs when automatic speed testing is enabled in Config and the network's own
            // flag allows it, or when the network has the managed QoE flag.
            if ((Config.getInstance(context).isAutoSpeedTestEnabled() && currentWifiNetwork.isIpassNetwork())
                    || currentWifiNetwork.getManagedQoEFlag()) {
                Message msg = new Message();
                msg.what = SpeedTestHandler.WHAT_MINI_SPEED_TEST;
                msg.obj = false;
                speedTestHandler.sendMessage(msg);
            } else {
                Log.i("SMCController", "not running speed test since current network is not " +
                        "a managed network");
            }
            // The mode is stored after the message is posted; the handler runs the test
            // asynchronously, and the result evaluation reads this value later.
            connectionMode = omConnectionProgressEvent.getConnectionMode();
        }
    }

    /**
     * On disconnected perform cleanup tasks
     */
    private void onDisconnected() {
        // remove queue message of RSSI
        if (rssiLow)
            speedTestHandler.removeMessages(SpeedTestHandler.WHAT_RSSI_CHECK);
        // remove queue message that is not needed
        cancelPendingSpeedTests();
        // Clearing the parked code and the network stops a later CONNECTIVITY_CHECK_PASSED from
        // replaying a test, and makes any test that still fires do nothing.
        deferredWhat = 0;
        currentWifiNetwork = null;

        // If already in speed test, cancel it
        if (speedTestRunning) {
            // The flag is reset before cancel so that a new connection can start a test without
            // waiting for the cancelled test's callback.
            speedTestRunning = false;
            Log.i("SMCController", "Received disconnect event in between Speed test");
            speedTestManager.cancel();
        }
    }

    /**
     * cancel all pending speed test
     */
    private void cancelPendingSpeedTests() {
        synchronized (lock) {
            // Removes every queued message carrying each recorded code, including 60-second
            // re-posts that share the code, then empties the list.
            for (int id : pendingSpeedTestIds) {
                speedTestHandler.removeMessages(id);
            }
            pendingSpeedTestIds.clear();
        }
    }

    private class WifiRssiReceiver extends OMEventReceiver<OMWiFiRssiEvent> {
        @Override
        public void onEvent(OMWiFiRssiEvent rssiEvent) {
            onRssiChanged(rssiEvent.getRssi());
        }
    }

    /**
     * A reading below the threshold while on Wi-Fi switches network at once if the interface is
     * busy. Otherwise it sets rssiLow and posts a recheck after the lag time: with a threshold of
     * -80, a reading of -85 and a lag of 10, the recheck comes in 10000 ms. Each further low
     * reading while idle posts another recheck. A reading equal to the threshold is not low.
     */
    private void onRssiChanged(int rssi) {
        this.rssi = rssi;
        if (profile == null)
            return;

        if (rssi < profile.getDefaultDisconnectRSSIThreshold() && currentWifiNetwork != null) {
            try {
                if(activeInterfaceMonitor != null && activeInterfaceMonitor.isActiveInterfaceInUse()) {
                    Log.w("SMCController", String.format("Disconnecting from %s because RSSI is low", currentWifiNetwork.getSsid()));
                    networkManager.switchNetwork(ConnectionManagerSM.Action.NONE, new Integer(24));
                }
                else{
                    rssiLow = true;
                    speedTestHandler.sendEmptyMessageDelayed(SpeedTestHandler.WHAT_RSSI_CHECK, TimeUnit.SECONDS.toMillis(profile.getDefaultRSSIDisconnectLagTime()));
                }
            } catch (SMCException e) {
                Log.e("SMCController", e.toString());
            }
        } else if (rssiLow) {
            rssiLow = false;
            speedTestHandler.removeMessages(SpeedTestHandler.WHAT_RSSI_CHECK);
        }
    }

    /**
     * Judges the latest stored RSSI, not the reading that scheduled the check. Clearing rssiLow
     * first lifts the speed-test deferral whatever the outcome.
     */
    private void handleRssiBelowThreshold() {
        rssiLow = false;
        if (profile != null && rssi < profile.getDefaultDisconnectRSSIThreshold()) {
            try {
                if(currentWifiNetwork != null) {
                    Log.w("SMCController", String.format("Disconnecting from %s because RSSI is low", currentWifiNetwork.getSsid()));
                    networkManager.switchNetwork(ConnectionManagerSM.Action.NONE, new Integer(23));
                }
            } catch (SMCException e) {
                Log.e("SMCController", e.toString());
            }
        } else {
            Log.i("SMCController", String.format("RSSI is above than threshold currently = %d", rssi));
        }
    }

    /**
     * Create Active interface monitor
     * @return ActiveInterfaceMonitorUtil object
     */
    private ActiveInterfaceMonitorUtil createActiveInterfaceMonitor() {
        // Create active interface monitor if preference profile is not null and monitoring is enabled
        if(profile != null && profile.getIsActiveInterfaceMonitoring() && profile.getAIMForWiFi().isEnabled()) {
            return new ActiveInterfaceMonitorUtil(
                    profile.getAIMForWiFi().getInBytesThreshold(),
                    profile.getAIMForWiFi().getOutBytesThreshold(),
                    3 * 1000);
        }
        return null;
    }

    /**
     * schedule the periodic connectivity check job, performed only on Android N+ devices
     */
    void scheduleConnectivityCheckJob(){

        // The job is scheduled only from Android N up. Scheduling again with the fixed id 101
        // replaces the job already scheduled under that id.
        if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {

            ComponentName serviceName = new ComponentName(context, ConnectivityCheckService.class);
            JobInfo.Builder builder = new JobInfo.Builder(101, serviceName);
            builder.setPersisted(true);
            builder.setRequiresCharging(false);

            // Run every 7 minutes with a 3 minute flex window
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
                // A period of 420000 ms with a flex window of 180000 ms.
                builder.setPeriodic(7 * 60 * 1000, 3 * 60 * 1000); //Android N+
            } else {
                builder.setPeriodic(7 * 60 * 1000);
            }

            // The result only decides which log line is written; a failed schedule is not retried.
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = jobScheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS)
                Log.i("SMCController", "Connectivity Check job scheduled!");
            else
                Log.e("SMCController", "Fail to Schedule Connectivity Check job!");
        }
    }

    /**
     * on resume activity / Subscribe event required
     */
    public void onResumeState() {
        // Only the profile and RSSI receivers are re-subscribed; screen and connection-progress
        // receivers stay subscribed from construction on.
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeReceiver);
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, wifiRssiReceiver);
        activeInterfaceMonitor = createActiveInterfaceMonitor();
    }

    /**
     * on suspend state or activity Cancel pending speed test and unsubscribe events
     */
    public void onSuspendState() {
        // Cancels queued tests and drops the monitor, so while suspended the interface counts as
        // idle and RSSI changes are no longer received.
        cancelPendingSpeedTests();
        EventCenter.getInstance().unsubscribe(profileChangeReceiver);
        EventCenter.getInstance().unsubscribe(wifiRssiReceiver);
        activeInterfaceMonitor = null;
    }
}
