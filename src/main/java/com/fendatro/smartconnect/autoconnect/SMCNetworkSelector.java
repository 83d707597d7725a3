/*
 * Picks one scanned Wi-Fi network to join automatically and asks SmcConnectionManager to connect
 * to it. Each autoConnect call first updates a per-SSID history from the scan (dwell time above a
 * signal floor, removal of long-unseen SSIDs, timed and connectivity-driven unsuspension). It then
 * filters networks through credential, Themis, profile-threshold, motion and directory checks and
 * keeps the best by history rank, Themis data, priority and signal. Connection outcomes arrive as
 * events that promote, demote, suspend or disable an SSID's rank for later passes. Cellular
 * changes and provisioning results set flags that the next pass reads; the constructor subscribes
 * the receivers and uninitialize removes them.
 */
package com.fendatro.smartconnect.autoconnect;

import android.content.Context;
import android.os.PowerManager;

import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.QoE;
import com.sollevel.update.AuthorizationManager;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.AppParams;
import com.sollevel.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SMCNetworkSelector {
    private static String LOG_TAG =  "OM." + SMCNetworkSelector.class.getSimpleName();
    /**
     * Set at construction and at the end of every autoConnect pass, whether or not a network was
     * chosen; onScreenStateChanged measures the gap from this time.
     */
    private long lastAttemptTime;
    /**
     * Milliseconds, converted from a resource value in seconds; a screen-on gap longer than this
     * turns on screenOnForcedAutoConnect.
     */
    private long screenOnInterval;
    /**
     * Starts true; within this class only pauseAutoConnect changes it, to false. autoConnectTo
     * checks it, so a paused selector still ranks networks but never starts a connection.
     */
    private boolean autoConnectEnabled;
    private Context context;
    private SmcConnectionManager networkConnector;
    private RecordConnectionReceiver recordReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private NetworkHistory history;
    /**
     * Read by isConnectable for networks that need a username and password. It is refreshed at
     * construction, after a successful provisioning and by refreshCredentials.
     */
    private boolean credentialsAvailable;
    private AutoConnectProcessor.ScreenStateListener screenStateListener;
    private boolean screenOnForcedAutoConnect;
    private ISMCPreferenceProfile mPreferenceProfile;
    /**
     * Set under the selector's lock by cellular connectivity changes. The next autoConnect passes
     * it to updateHistory and clears it, so each change unsuspends low-performing entries at most
     * once.
     */
    private boolean pendingUnsuspend;
    /**
     * Zero means no cellular network was active at the last change, so any later cellular type
     * counts as a change.
     */
    private int lastCellularType;

    private ProvisionListener provisionListener = new ProvisionListener();

    // re-reads credential availability once provisioning has completed successfully
    private class ProvisionListener implements ProvisionReceiver.Callback {
        ProvisionReceiver provisionReceiver = new ProvisionReceiver();

        private void register() {
            provisionReceiver.register(this);
        }

        private void unregister() {
            provisionReceiver.unregister();
        }

        @Override
		public void onProvisionCallback(OMProvisionEvent omEvent) {
            ProvisionManager.ProvisionOperationState opState = omEvent.getOperationState();
            ProvisionManager.ProvisionResult result = omEvent.getResult();
            // Both conditions are needed: a completed provisioning that did not succeed leaves
            // credentialsAvailable as it was.
            if (opState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
					&& result == ProvisionManager.ProvisionResult.SUCCESS) {
                Log.i(LOG_TAG, "provision completed event received, will use latest AutoConnect properties");
                credentialsAvailable = hasCredentials();
                Log.i(LOG_TAG, "cred available=", credentialsAvailable);
                logAutoConnectSetting();
            }
		}
    }

    private class RecordConnectionReceiver extends OMEventReceiver<OMRecordConnectionEvent> {
        @Override
        public void onEvent(OMRecordConnectionEvent event) {
            // Forwards every recorded connection action to the history, which updates the rank of
            // the network's SSID.
            recordConnection(event.getNetwork(), event.getAction(), event.getExtra());
        }
    }

    // OS connectivity changes on a mobile network are used as the cellular change notification
    private class ConnectivityReceiver extends OMEventReceiver<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            // Only OS-sourced events on a mobile network type count; Wi-Fi and other events are
            // ignored here.
            if (event != null && event.getSource() == OMConnectivityEvent.EventSource.OS &&
                NetworkUtil.isMobileType(event.getNetworkType())) {
                onCellularConnectivityChanged();
            }
        }
    }

    private void onCellularConnectivityChanged() {
        // Locks the selector so pendingUnsuspend and lastCellularType do not change while
        // autoConnect is reading and clearing them.
        synchronized (this) {
            ActiveNetwork activeNetwork = networkConnector.getActiveNetwork();
            // With no active network, the type is reset to 0, so the next cellular network of any
            // nonzero type is treated as a change too.
            if (activeNetwork == null) {
                pendingUnsuspend = true;
                lastCellularType = 0;
                Log.i(LOG_TAG, "Received cellular connectivity change to nothing, will unsuspend the low QoE networks");
            } else if (activeNetwork instanceof CellularNetwork) {
                int cellularType = ((CellularNetwork)activeNetwork).getMdsNetworkType();
                // A repeated event with the same cellular type does nothing; an active network
                // that is not cellular also leaves both fields untouched.
                if (lastCellularType != cellularType) {
                    pendingUnsuspend = true;
                    lastCellularType = cellularType;
                    String msg = String.format("Received cellular connectivity change to %d, will unsuspend the low QoE networks", cellularType);
                    Log.i(LOG_TAG, msg);
                }
            }
        }
    }

    // per-SSID history used to rank and suspend networks
    private class NetworkHistory {
        private final Object lock = new Object();
        /**
         * Keyed by SSID, so networks sharing an SSID share one entry. Every access goes through
         * lock, because selection and connection events can run on different threads.
         */
        private HashMap<String, HistoryEntry> entries;
        /**
         * Scanned signal must be strictly above this for the scan to count toward an entry's
         * active time.
         */
        private int minSignalLevel;
        /**
         * Milliseconds of continuous good signal an SSID needs before isConnectable accepts it.
         */
        private long dwellTime;
        /**
         * Milliseconds an SSID may go unseen before updateHistory drops its entry, and with it any
         * rank.
         */
        private long relocationInterval;

        public NetworkHistory(long relocationInterval, int minSignalLevel, long dwellTime) {
            entries = new HashMap<>();
            this.minSignalLevel = minSignalLevel;
            this.dwellTime = dwellTime;
            this.relocationInterval = relocationInterval;
        }

        private void flush() {
            synchronized (lock) {
                Log.i(LOG_TAG, "flushing NetworkInfo cache");
                entries.clear();
            }
        }

        /**
         * Creates entries lazily, so asking about any SSID, even to test it, adds an entry with
         * rank 3.
         */
        private HistoryEntry entryFor(String ssid) {
            synchronized (lock) {
                HistoryEntry entry = entries.get(ssid);
                if (entry == null ) {
                    entry = new HistoryEntry(ssid, 3);
                    entries.put(ssid, entry);
                }
                return entry;
            }
        }

        // returns true if the network passes the history, credential and Themis checks;
        // appends a status summary to logBuffer when given
        private boolean isConnectable(WiFiNetwork w, boolean pauseOnCredBlock, StringBuffer logBuffer) {
            // Despite its name, this check is the dwell-time test, not a rank test; suspended rank
            // only affects ordering later, through applyRank.
            boolean cleared = isSuspensionClear(w);
            boolean connectable = w.isAutoConnectable();
            boolean requiresUserPass = w.requiresUsernamePassword();
            boolean isAuth = true;
            boolean res = false;

            // A network needing a username and password fails when no credentials are known or
            // when the caller asks to pause on a credential block; other networks skip this test.
            if (requiresUserPass) {
                isAuth = credentialsAvailable && !pauseOnCredBlock;
            }

            // first check if connectable is set by everything (except themis) for default path
            res = (cleared && connectable && isAuth);

            // Preferred networks skip all Themis checks. Others pass only with Themis status 50 or
            // 100, or status 1 with a non-empty networks response.
            if (res && !w.isPreferred()) {
                int themisStatus = w.getThemisRankingStatus();

                res =
                    (themisStatus == 50)              ||
                    (themisStatus == 100)             ||
                    (themisStatus == 1 &&
                        !w.hasEmptyThemisNetworksResponse());

                // Reason 13 is recorded only when the Themis status test fails, not when the
                // earlier dwell, connectable or credential checks failed.
                if (!res) {
                    w.setNoConnectReason(13);
                }

                // For status 50 with a usable response, the response must be non-empty and allow
                // auto-connect. Status 100, or 50 without a usable response, keeps the earlier
                // result.
                if (res && themisStatus == 50 && w.canUseThemisResponse()) {
                    // if themis used, then response must contain at least one entry and this entry must allow auto connect
                    res = !w.hasEmptyThemisNetworksResponse();
                    if (res) {
                        res = w.hasAutoConnectableThemisResponse();
                    }

                    if (!w.isIpassIdentifiedNetwork()) {
                         w.setNoConnectReason(100);
                    }
                }
            }

            // Example entry: " Home = false(f,t,-60,t,f,t,t,f,1)" gives the SSID, result, dwell
            // check, connectable flag, signal, authentication support, preferred, credentials
            // known, username/password needed, pause flag and Themis status.
            if (logBuffer != null && w.isIpassIdentifiedNetwork()) {
                String log = String.format(" %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                    w.getSSID(), res, boolToFlag(cleared), boolToFlag(connectable), w.mSignalLevel,
                    boolToFlag(w.supportsAuthentication()), boolToFlag(w.isPreferred()),
                    boolToFlag(SMCNetworkSelector.this.credentialsAvailable),
                    boolToFlag(requiresUserPass),
                    boolToFlag(pauseOnCredBlock), w.getThemisRankingStatus());

                logBuffer.append(log);
            }
            return res;
        }

        // true once the network has been seen with good signal for at least dwellTime
        private boolean isSuspensionClear(WiFiNetwork info) {
            HistoryEntry entry = entryFor(info.mSsid);
            // For example, with dwellTime 20000, an SSID first seen with good signal has
            // activeTime 0 and fails. Ten seconds later it has 10000 and still fails; after
            // another ten seconds it reaches 20000 and passes.
            return entry.isRecentlyActive(dwellTime);
        }

        /**
         * Must run before selection on each pass, so that dwell times and ranks reflect the
         * current scan.
         */
        private void updateHistory(List<WiFiNetwork> availableNetworks, long userSuspendInterval, boolean unsuspend) {
            long now = System.currentTimeMillis();

            for (WiFiNetwork w : availableNetworks) {
                // Runs outside lock; entryFor takes the lock for each lookup. All entries touched
                // here get lastSeen equal to now, which isStale uses to tell them apart.
                entryFor(w.mSsid).updateActiveTime(now, w.mSignalLevel > minSignalLevel);
            }

            // Second pass over every entry, including SSIDs absent from this scan; removing
            // through the iterator avoids a ConcurrentModificationException.
            synchronized (lock) {
                Iterator<Map.Entry<String, HistoryEntry>> it = entries.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, HistoryEntry> pair = it.next();
                    HistoryEntry entry = pair.getValue();
                    if (unsuspend) {
                        // The flag applies to all entries at once, but only entries marked low
                        // performing and still at rank 1 are moved up.
                        entry.onConnectivityChange();
                    }
                    // A removed entry loses its rank, so an SSID that was suspended or disabled
                    // comes back at rank 3 when it is next seen.
                    if (entry.isStale(now, userSuspendInterval, relocationInterval)) {
                        it.remove();
                    }
                }
            }
        }

        // sets network's rank field
        private void applyRank(WiFiNetwork w) {
            // Copies the history rank onto the network object, because isBetterRankedNetwork
            // compares the networks' own rank fields.
            HistoryEntry entry = entryFor(w.mSsid);
            w.setRank(entry.rank);
        }

        private void recordConnectionEvent(WiFiNetwork wiFiNetwork, ConnectionManagerSM.Action action, Object extra) {
            // Without an SSID there is no history key, so the event is only logged and dropped.
            if (!wiFiNetwork.ssidDefined()) {
                Log.w(LOG_TAG, "recordConnectionEvent: ssid not defined");
                return;
            }

            HistoryEntry entry = entryFor(wiFiNetwork.mSsid);

            // Actions not listed here leave the entry unchanged but are still logged with its
            // current rank.
            switch(action) {
                case PROMOTE:
                    entry.promote();
                    break;
                case SUSPEND:
                    // Only an Integer extra equal to 22 marks the entry low performing. Any other
                    // suspension clears the mark, so such an entry stays suspended until the timed
                    // unsuspend rather than the next cellular change.
                    if (extra != null && extra instanceof Integer
                        && (((Integer)extra) == 22))  {
                        entry.lowPerforming = true;
                        Log.i(LOG_TAG, "Mark the network as low performing because of QoE less than cellular");
                    } else {
                        entry.lowPerforming = false;
                    }
                    entry.suspend();
                    break;
                case DEMOTE:
                    entry.demote();
                    break;
                // Rank 0 is never raised by timed or connectivity unsuspension; only a promote, or
                // the entry being dropped as stale, brings it back.
                case DISABLE:
                    entry.disable();
            }
            Log.i(LOG_TAG, "Network:  " + wiFiNetwork.mSsid + " Action:  " + action.toString() + " New Rank:  " + entry.rank);
        }

        @Override
        public String toString() {
            Collection<HistoryEntry> entries;
            StringBuffer sb = new StringBuffer(512);
            sb.append("### SMCNetworkSelector history\n");
            synchronized (lock) {
                entries = this.entries.values();
                for (HistoryEntry e : entries) {
                    sb.append(e.toString() + "\n");
                }
            }
            return sb.toString();
        }
    }

    // access synchronized on NetworkHistory.lock
    private class HistoryEntry {

        private long lastChanged; // last time at which an connect-relevant property changed (e.g. flagged for suspension)
        private long lastSeen;  // when the network was last seen in a scan
        private long activeTime = -1000; // -1000 = not present or signal too weak
        private long activeTimeFiltered = -1000;
        private int rank; // 0 (disabled), 1 (suspended), 2 (unsuspended or demoted), 3 (new or promoted)
        private String ssid;
        private boolean lowPerforming;

        public HistoryEntry(String ssid, int rank ) {
            this.ssid = ssid;
            this.rank = rank;
            this.lowPerforming = false;
            lastChanged = System.currentTimeMillis();
        }

        /**
         * Shows only minutes and seconds in the default time zone, enough to compare recent events
         * in a debug dump.
         */
        private String formatTime(long timeMs) {
            DateFormat df = new SimpleDateFormat("mm:ss");
            Date d = new Date(timeMs);
            return df.format(d);
        }

        // unsuspends the entry once userSuspendInterval has passed; returns true
        // if the SSID hasn't been seen for longer than relocationInterval
        boolean isStale(long now, long userSuspendInterval, long relocationInterval) {

            // Entries refreshed in this pass have lastSeen equal to now; any other entry was
            // absent from the scan, so its dwell progress restarts.
            if (lastSeen != now) {
                activeTime = -1000;
                activeTimeFiltered = -1000; // mark as not present
            }

            // For example, with userSuspendInterval 600000, an entry suspended at time T moves
            // from rank 1 to 2 on the first pass after T plus 600000 ms. Demote, promote and
            // disable also reset lastChanged.
            if (rank == 1 && (now - lastChanged) > userSuspendInterval) {
                Log.i(LOG_TAG, "unsuspending " + ssid);
                rank += 1;
            }

            // The strict comparison means an entry unseen for exactly relocationInterval is kept
            // for one more pass.
            if ((now - lastSeen) > relocationInterval)
                return true;

            return false;
        }

        boolean isRecentlyActive(long dwellTime) {
            if (activeTime >= dwellTime)
                return true;
            return false;
        }

        public void demote() {
            lastChanged = System.currentTimeMillis();
            // Demote never goes below 1, so a demoted network can become suspended but never
            // disabled this way.
            if (rank > 1) rank -= 1;
            Log.i(LOG_TAG, "demote " + ssid + " " + Integer.toString(rank));
        }
        public void disable() {
            lastChanged = System.currentTimeMillis();
            rank = 0;
            Log.i(LOG_TAG, "disable " + ssid + " " + Integer.toString(rank));
        }

        /**
         * For example, good scans at 0, 5000 and 12000 ms give activeTime 0, 5000 and 12000. A
         * weak scan then sets it back to -1000, and the next good scan starts again at 0.
         */
        void updateActiveTime(long now, boolean activeNow) {
            if (activeNow) {
                // The -1000 marker means the previous scan did not count, so the first good scan
                // starts at 0 rather than adding a gap.
                if (activeTime != -1000)
                    activeTime += (now - lastSeen);
                else
                    activeTime = 0;
            }
            else {
                activeTime = -1000;
            }
            lastSeen = now;
        }

        public void onConnectivityChange () {
            // Only low-performing suspensions are lifted by a connectivity change, and only by one
            // step, to rank 2.
            if (lowPerforming && rank == 1) {
                Log.i(LOG_TAG, "unsuspending because of connectivity change" + ssid);
                rank += 1;
            }
        }

        public void promote() {
            lastChanged = System.currentTimeMillis();
            rank = 3;
            Log.i(LOG_TAG, "promote " + ssid + " " + Integer.toString(rank));
        }

        public void suspend() {
            lastChanged = System.currentTimeMillis();
            rank = 1;
            Log.i(LOG_TAG, "suspend " + ssid + " " + Integer.toString(rank));
        }

        @Override
        public String toString() {
            // Active times are printed in whole seconds by integer division, so the -1000 marker
            // shows as -1.
            return String.format("%d s=%s r=%s dac=%d dfac=%d %s", rank, formatTime(lastSeen), formatTime(lastChanged),
                activeTime/1000, activeTimeFiltered/1000, ssid);
        }
    }

    /**
     * @param context                   context used for resources and preferences
     * @param networkConnector          connector used to initiate AC connect
     * @param screenStateListener       listener notified on screen state change
     */
    SMCNetworkSelector(Context context, SmcConnectionManager networkConnector, AutoConnectProcessor.ScreenStateListener screenStateListener) {
        // lastAttemptTime is set before onScreenStateChanged runs below, so the first screen-on
        // check compares a near-zero gap with screenOnInterval.
        autoConnectEnabled = true;
        this.pendingUnsuspend = false;
        this.lastAttemptTime = System.currentTimeMillis();

		this.context = context;
		// Resource values are in seconds and are converted to milliseconds to match
		// System.currentTimeMillis.
		int relocationInterval = this.context.getResources().getInteger(R.integer.relocation_interval)*1000;
		int minSignalLevel = this.context.getResources().getInteger(R.integer.min_ac_signal_level);
		int dwellTime = this.context.getResources().getInteger(R.integer.min_ac_dwell)*1000;
        this.networkConnector = networkConnector;
        // Must be assigned before onScreenStateChanged is called below, which forwards to this
        // listener.
        this.screenStateListener = screenStateListener;
        screenOnInterval = this.context.getResources().getInteger(R.integer.max_interscan_interval) * 1000;
        recordReceiver = new RecordConnectionReceiver();
        connectivityReceiver = new ConnectivityReceiver();

        this.history = new NetworkHistory(relocationInterval, minSignalLevel, dwellTime);

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Reports the current screen state once at startup; without a PowerManager the listener
        // gets no initial state.
        if (powerManager != null)
            onScreenStateChanged(powerManager.isScreenOn());

        // From here on, connection records and connectivity changes can arrive on other threads;
        // uninitialize removes both subscriptions and the provisioning listener.
        EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, recordReceiver);
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);

        // Runs before the credential check, so a password cleared here is not counted as
        // available.
        clearPasswordIfNotRemembered();

        credentialsAvailable = hasCredentials();
        Log.i(LOG_TAG, "cred available=", credentialsAvailable);

        provisionListener.register();

        Log.i(LOG_TAG, "AutoConnect initialized");
        logAutoConnectSetting();
    }

    protected void pauseAutoConnect() {
        // Only logs when auto-connect is enabled in Config; the pause flag is set either way.
        if (Config.getInstance(context).isAutoConnect())
            Log.i(LOG_TAG, "AutoConnect Paused.");
        autoConnectEnabled = false;
    }

    void refreshCredentials() {
        // Like hasCredentials, this counts dynamic password auth, so SMS-only accounts
        // read as having credentials here.
        this.credentialsAvailable = hasCredentials();
    }

    @Override
    public String toString() {
        // Debug dump: every history entry followed by the screen-on forced flag.
        return history.toString() + String.format("mScreenOnForcedAutoConnect=%s\n", screenOnForcedAutoConnect);
    }

    /**
     *
     * @param isOn      True if device screen is on
     */
    void onScreenStateChanged(boolean isOn) {
        // The listener is told of every change; the forced flag below is computed only when the
        // screen turns on.
        screenStateListener.onScreenStateChanged(isOn);

        if (isOn) {
            long now = System.currentTimeMillis();
            // For example, with screenOnInterval 300000 and the last attempt 400000 ms ago, the
            // flag becomes true; after 200000 ms it becomes false.
            screenOnForcedAutoConnect = (now - lastAttemptTime) > screenOnInterval;
            Log.i(LOG_TAG, "ScreenOnForcedAutoConnect: ", screenOnForcedAutoConnect ? "enabled" : "disabled");
        }
    }

    void uninitialize() {
        // Removes the subscriptions made in the constructor; without this, the event center would
        // keep delivering events to this instance.
        EventCenter.getInstance().unsubscribe(recordReceiver);
        EventCenter.getInstance().unsubscribe(connectivityReceiver);
        provisionListener.unregister();
        Log.i(LOG_TAG, "AutoConnect uninitialized");
        logAutoConnectSetting();
    }

    // returns 0 if no previously seen network is currently available
    // (including the case when all networks are unconnectable for some
    // other reason as well, e.g. IPASS but no credentials), -1 otherwise
    int autoConnect(List<WiFiNetwork> availableNetworks, ISMCPreferenceProfile preferenceProfile, boolean pauseOnCredBlock) {

        long suspendInterval;
        ISMCPreferenceProfile prof;

		// Locks the selector so profile, history update and pendingUnsuspend handling act as one
		// step against onCellularConnectivityChanged.
		synchronized(this) {
            this.mPreferenceProfile = preferenceProfile;

			// The resource default in seconds is replaced by the profile's blacklist period when a
			// profile is given; both become milliseconds.
			suspendInterval = context.getResources().getInteger(R.integer.autoconnect_user_suspend_interval)*1000;
            prof = this.mPreferenceProfile;
            if (prof != null) {
                suspendInterval = prof.getBlackListPeriod() * 1000;
                if (prof.getIsMotionTrackingEnabled())
                    ActivityDetectionUtil.isMoving();
            }

            // pendingUnsuspend is consumed here and reset right after, so each cellular change
            // triggers at most one unsuspend sweep.
            history.updateHistory(availableNetworks, suspendInterval, pendingUnsuspend);
            pendingUnsuspend = false;
            WiFiNetwork bestInfo = selectBestNetwork(availableNetworks, pauseOnCredBlock);
            // Returns -1 once a network is chosen, even when autoConnectTo then declines because
            // auto-connect is paused or authorization was rejected.
            if (bestInfo != null) {
                autoConnectTo(bestInfo, EnumConnectionMode.AUTO_CONN);
                this.lastAttemptTime = System.currentTimeMillis();
                return -1;
            }

            // The attempt time advances even when nothing was chosen, so screen-on forcing
            // measures from the last evaluation, not the last connection.
            this.lastAttemptTime = System.currentTimeMillis();
        }
        return 0;
    }

    private void autoConnectTo(WiFiNetwork wiFiNetwork, EnumConnectionMode mode) {
        // The pause check comes before any connector call, so a paused selector starts no
        // connection.
        if (!autoConnectEnabled) {
            Log.d(LOG_TAG, "not AutoConnecting (paused)");
            return;
        }

        // A rejected authorization result blocks every auto-connect, whatever network was chosen.
        if (AuthorizationManager.getInstance(context).getAuthorizationResult() == AuthorizationManager.AuthorizationResult.Rejected){
            Log.d(LOG_TAG, "authorization failed, not AutoConnecting");
            return;
        }

        Log.i(LOG_TAG, String.format("initiating AutoConnect to %s rank=%d", wiFiNetwork, wiFiNetwork.getRank()));
        ISMCPreferenceProfile profile = mPreferenceProfile;
        // Uses the profile stored by the latest autoConnect call, so the QoE flag follows that
        // pass's profile.
        if (profile != null && profile.getIsQoECheckWiFi()) {
            wiFiNetwork.setManagedQoEFlag(true);
        }
        // Hands the chosen network to the connector in the given mode; the result is not checked
        // here.
        networkConnector.tryInitiateConnection(mode, wiFiNetwork);
    }

    /*
    *  Compare network signal strength and other attributes with the values defined by
    *  given preference profile on which SmartConnect is selecting best connect candiate
    *  @param wiFiNetwork, a WiFiNetwork object
    *  @param defaultConnectRSSIThreshold, signal threshold used when no profile manager is available
    *  @return true if the network meets connect criteria
    *          otherwise false
    */
    private boolean meetsConnectCriteria(final WiFiNetwork wiFiNetwork,
                                         final int defaultConnectRSSIThreshold) {
        ISMCPreferenceProfile currentPreferenceProfile;

        try {
            PreferenceProfileManager preferenceProfileManager =
                    SolleVel.getSMCPreferenceProfileManager();

            // With no profile manager, only the caller's default signal threshold applies, and no
            // reason code is set on failure.
            if (preferenceProfileManager != null) {
                currentPreferenceProfile = preferenceProfileManager.getActive();
                // A manager without an active profile accepts the network with no signal check at
                // all.
                if (currentPreferenceProfile != null) {
                    // For example, a signal level of -80 against a profile threshold of -75 fails
                    // with reason 1.
                    if (wiFiNetwork.getSignalLevel() <
                            currentPreferenceProfile.getDefaultConnectRSSIThreshold()) {
                        Log.i(LOG_TAG, String.format("Network signal level =%d is lower than minimum connect signal level", wiFiNetwork.getSignalLevel()));
                        wiFiNetwork.setNoConnectReason(1);
                        return false;
                    }
                    // The ranking test applies only when Themis returned networks; with an empty
                    // response, predicted success is not compared.
                    if (!wiFiNetwork.hasEmptyThemisNetworksResponse() &&
                            currentPreferenceProfile.getMinConnectRanking() > wiFiNetwork.getBestThemisPredictedSuccess()) {
                        Log.w(LOG_TAG, String.format("For current network predicted success =%d is lower than minimum connect ranking", wiFiNetwork.getBestThemisPredictedSuccess()));
                        wiFiNetwork.setNoConnectReason(9);
                        return false;
                    }

                    // The historic QoE test runs only when the profile turns on Wi-Fi QoE
                    // checking; passesHistoricQoE sets its own reason code.
                    if (currentPreferenceProfile.getIsQoECheckWiFi()
                            && !passesHistoricQoE(currentPreferenceProfile, wiFiNetwork)) {
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                if (wiFiNetwork.getSignalLevel() < defaultConnectRSSIThreshold) {
                    Log.i(LOG_TAG, String.format("Network signal level =%d is lower than minimum connect signal level of %d", wiFiNetwork.getSignalLevel(), defaultConnectRSSIThreshold));
                    return false;
                }
            }
        } catch (SMCException e) {
            // A profile lookup error counts as failing the criteria, so the network is skipped for
            // this pass.
            Log.e(LOG_TAG, "Exception occurred: ", e.toString());
            return false;
        }
        return true;
    }

    private boolean passesHistoricQoE (ISMCPreferenceProfile prof, WiFiNetwork network) {
        boolean result = true;
        ConnectionThresholds thresholds = prof.getQoEWiFiParam();
        QoE cachedQoE = network.getThemisQoE();

        // Fails only when cached QoE and thresholds both exist, latency is at or above the
        // threshold, and download or upload speed is at or below its threshold. Missing data
        // passes.
        if (cachedQoE != null && thresholds != null
            && cachedQoE.getLatency() >= thresholds.getLatencyThreshold()
            && (cachedQoE.getDownloadSpeed() <= thresholds.getDownloadSpeedThreshold()
            | cachedQoE.getUploadSpeed() <= thresholds.getUploadSpeedThreshold())) {

            String msg = String.format("Historic QoE check failed because required latency= %d, " +
                            "downloadRate=%d, uploadRate=%d " +
                            " is better quality than historic latency= %d, downloadRate=%d, uploadRate=%d of network= %s",
                    thresholds.getLatencyThreshold(), thresholds.getDownloadSpeedThreshold(),
                    thresholds.getUploadSpeedThreshold(), cachedQoE.getLatency(),
                    cachedQoE.getDownloadSpeed(), cachedQoE.getUploadSpeed(),
                    network.getSSID());
            Log.i(LOG_TAG, msg);
            // Reason 6 marks the network; this method only reports and never changes rank or
            // history.
            network.setNoConnectReason(6);
            result = false;
        }

        return result;
    }

    private void clearPasswordIfNotRemembered() {
        boolean accountSettingsEnabled = ApplicationPrefs.getInstance(context).isAccountSettingsEnabled();
        // The password is cleared only when credentials were not auto-assigned, the user did not
        // ask to remember the password, and account settings are enabled.
        if (!(UserPref.getInstance(context).isAutoAssignedCredentials() ||
                UserPref.getInstance(context).getRememberpwd() ||
                !accountSettingsEnabled)) {
            UserPref.getInstance(context).clearPassword();
        }
    }

    // source → candidate network
    // dest → current best network
    private boolean isBetterThemisCandidate(WiFiNetwork source, WiFiNetwork dest) {
        int srcPredSucc;
        int  dstPredSucc;

        // Higher predicted success wins. On a tie, the lower priority value wins, then the
        // stronger signal. A full tie returns false, so the network found first in the scan is
        // kept.
        srcPredSucc = source.getBestThemisPredictedSuccess();
        dstPredSucc = dest.getBestThemisPredictedSuccess();

        if (srcPredSucc == dstPredSucc) {
            if (source.mNwRec.getPriority() == dest.mNwRec.getPriority()) {
                return source.mSignalLevel >dest.mSignalLevel;
            } else {
                return source.mNwRec.getPriority() < dest.mNwRec.getPriority();
            }
        } else {
            return srcPredSucc > dstPredSucc;
        }
    }

    // access synchronized on this
    // returns true if source is better ranked than current
    private boolean isBetterRankedNetwork(WiFiNetwork source, WiFiNetwork current) {
        // A null candidate never replaces the current best.
        if (source == null) {
            Log.d(LOG_TAG, "the network to be compared is null");
            return false;
        }

        // Ranks 0 and 1 are never chosen, so disabled and suspended networks cannot become the
        // best network even when they are the only candidates.
        if (source.getRank() > 1) {
            if (current == null || source.getRank() > current.getRank()) {
                return true;
            } else if (source.getRank() != current.getRank()) { // source < current
                return false;
            } else {
                //  use Themis ranking if both are Themis Networks
                if (source.getThemisRankingStatus() != 50 && current.getThemisRankingStatus() != 50) {
                    // When neither has status 50, two status-1 networks compare by Themis data.
                    // Any other mix, such as 100 against 1, compares priority and then signal.
                    if (source.getThemisRankingStatus() == 1 && current.getThemisRankingStatus() == 1) {
                        return isBetterThemisCandidate(source, current);
                    } else {
                        if (source.mNwRec.getPriority() == current.mNwRec.getPriority()) {
                            return source.mSignalLevel > current.mSignalLevel;
                        } else {
                            return source.mNwRec.getPriority() < current.mNwRec.getPriority();
                        }
                    }
                } else {
                    // When at least one side has status 50, two status-50 networks compare by
                    // Themis data. A status-50 candidate beats any other, and otherwise the
                    // current best is kept.
                    if (source.getThemisRankingStatus() == 50 && current.getThemisRankingStatus() == 50) {
                        return isBetterThemisCandidate(source, current);
                    } else {
                        if (source.getThemisRankingStatus() == 50) {
                            return true;
                        }
                    }
                }
            }
        }

        // Also reached when the candidate's rank is 1 or lower.
        return false;
    }

    // Returns true if AutoConnect has credentials available, which may either
    // be in the form of username/password or SMS auth
    private boolean hasCredentials() {
        // Either stored account credentials or the ability to do dynamic password authentication
        // counts, so isConnectable may accept a network that needs a username and password without
        // a stored password.
        return AccountUtil.areCredentialsSet(context) ||
                UserPref.getInstance(context).canDoDynamicPasswordAuth();
    }

    private boolean isDirDefined(WiFiNetwork wiFiNetwork) {
        if (wiFiNetwork != null) {
            // A null network has no directory entry, so isDirAutoConnectAllowed lets it through.
            return Config.getInstance(context).isDirAutoConnectDefined(wiFiNetwork);
        }
        return false;
    }

    private boolean isDirAutoConnectAllowed(WiFiNetwork wiFiNetwork){
        // Networks with no directory entry are allowed; only a directory that defines the network
        // can refuse it.
        if(!isDirDefined(wiFiNetwork)){
            return true;// no corresponding dir info
        } else {
            return Config.getInstance(context).isAutoConnectEnabledinDir(wiFiNetwork.getDirID());
        }
    }

    private void logAutoConnectSetting() {
        try {
            // Any exception while reading Config is logged and swallowed, so logging never breaks
            // construction, provisioning handling or uninitialize.
            boolean autoConnect = Config.getInstance(context).isAutoConnect();
            String logMsg = String.format("AutoConnect = %s", autoConnect ? "enabled" : "disabled");
            Log.i(LOG_TAG, logMsg);
        } catch (Exception exception) {
            Log.e(LOG_TAG, exception.getMessage());
        }

    }

    // returns the network to connect to automatically, or null
    // if no appropriate network was found
    private WiFiNetwork selectBestNetwork(List<WiFiNetwork> availableNetworks, boolean pauseOnCredBlock) {
        // Stays false unless at least one scanned network is identified as an iPass network;
        // decides whether activity detection is stopped.
        boolean havePassed = false;
        WiFiNetwork bestNetwork = null;
        StringBuffer log = new StringBuffer();

        if (availableNetworks != null) {
            for (WiFiNetwork wiFiNetwork : availableNetworks) {
                // networks not identified as iPass networks are skipped with reason 100
                if(!wiFiNetwork.isIpassIdentifiedNetwork()) {
                    wiFiNetwork.setNoConnectReason(100);
                    continue;
                }
                // Called for each candidate; the motion check below relies on detection having
                // been started.
                ActivityDetectionUtil.startDetection(context);
                // Order of checks: history and credentials, then profile criteria, then motion,
                // then directory. Each failure records its own reason, except a failure inside
                // meetsConnectCriteria, where that method sets any reason.
                if (history.isConnectable(wiFiNetwork, pauseOnCredBlock, log)) {
                    // check signal level and profile criteria
                    if (meetsConnectCriteria(wiFiNetwork, AppParams.getMinAcSignalLevel())) {
                        // don't connect to a network that doesn't move with the device while the device is moving
                        if(ActivityDetectionUtil.isMoving() && !wiFiNetwork.isMovingNetwork()){
                            // A device in motion skips networks that do not travel with it,
                            // whatever their rank.
                            Log.i(LOG_TAG, "Device is moving but network is not moving with device");
                            wiFiNetwork.setNoConnectReason(5);
                        // Make sure this network is allowed by Dir then if so
                        // overlay history ranking and select highest ranked network
                        } else if(isDirAutoConnectAllowed(wiFiNetwork)){
                            // Rank is copied only for networks that passed every other check, just
                            // before the comparison that reads it.
                            history.applyRank(wiFiNetwork);
                            if (isBetterRankedNetwork(wiFiNetwork, bestNetwork)) {
                                bestNetwork = wiFiNetwork;
                            }
                        } else { // dir does not allow this network
                            wiFiNetwork.setNoConnectReason(12);
                        }
                    }
                } else {
                    // Reason 11 marks any failure of isConnectable, overwriting the more specific
                    // reason 13 it may have set.
                    wiFiNetwork.setNoConnectReason(11);
                }
                havePassed = true;
            }
        }

        // The per-network status summary is logged only when no network was chosen, to explain
        // why.
        if (bestNetwork == null) {
            String logMsg = log.toString();
            if (!StringUtil.isNullOrEmpty(logMsg)) {
                Log.i(LOG_TAG, String.format("AutoConnect status :%s", logMsg));
            }
        }
        // Detection is stopped only when the scan held no iPass-identified network; otherwise it
        // stays running for later passes.
        if (!havePassed) {
            // if no SSIDs in scan list, stop location listener
            ActivityDetectionUtil.stopDetection(context);
        }
        return bestNetwork;
    }

    void flushHistory() {
        // Drops every entry, so all SSIDs return to rank 3 and must dwell again before
        // isConnectable accepts them.
        history.flush();
    }

    private void recordConnection(WiFiNetwork wiFiNetwork, ConnectionManagerSM.Action action, Object extra) {

        // Called from the event receiver thread; the history takes its own lock, not the
        // selector's.
        history.recordConnectionEvent(wiFiNetwork, action, extra);
    }

    private String boolToFlag(boolean b) {
        // Single-letter flags keep the per-network status log short.
        return b ? "t" : "f";
    }
}
