/*
 * Runs in the background to record how much mobile and other traffic the device uses, once per
 * minute. onCreate obtains a connection manager, registers for connection callbacks and starts a
 * minute timer whose ticks call updateUsage. updateUsage turns the cumulative traffic counters
 * into per-minute deltas against baselines kept in AppSettings, stores them through
 * UsageRepository, and may raise the one usage-limit notification. A first connected callback
 * registers a receiver that logs Wi-Fi connections; a disconnect broadcast disconnects the active
 * Wi-Fi network and leaves the foreground state. onDestroy unregisters all of these, in the
 * reverse direction.
 */
package de.pelrenor.hotspotflat.feature.usage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.IBinder;

import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.SmcConnectionManager;
import com.fendatro.smartconnect.autoconnect.ActiveNetwork;
import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.data.UsageRepository;
import de.pelrenor.hotspotflat.util.UsageUtils;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UsageService extends Service implements SmcConnectionManager.ConnectionListener {

    private UsageRepository dataManager;
    private AppSettings sharedPrefs;
    private Subscription usageSubscription;
    private ConnectionManager connectionManager;
    private ActiveNetwork activeNetwork;
    /**
     * Guards against registering networkStateReceiver a second time.
     */
    private boolean networkStateRegistered;

    /**
     * Errors are only logged; failures inside updateUsage are caught per tick, so the minute timer
     * keeps running.
     */
    private Action1<Throwable> errorHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            HyperLog.e("UsageService", "error", throwable);
        }
    };

    /**
     * Check for new usage data per minute
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = IPassApplication.getSharedPref();
        dataManager = IPassApplication.getDataManager();

        try {
            // On failure connectionManager stays null, and every later use of it is guarded by a
            // null check.
            connectionManager = SolleVel.getConnectionManager();
        } catch (SMCException e) {
            e.printStackTrace();
        }

        if (connectionManager != null) {
            try {
                connectionManager.registerConnectionListener(this);
                activeNetwork = connectionManager.getActiveNetwork();
            } catch (SMCException e) {
                HyperLog.e("UsageService", "Error registering listener", e);
            }
        }

        // The disconnect receiver is registered here, unconditionally, which is why onDestroy can
        // unregister it without a guard.
        registerReceiver(disconnectReceiver, new IntentFilter("action_disconnect"));
        // The first tick comes one minute after subscribing; the tick's value is not used.
        usageSubscription = Observable
                .interval(1, TimeUnit.MINUTES)
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        try {
                            updateUsage();
                        } catch (Exception e) {
                            HyperLog.e("UsageService", "Error updating usage", e);
                        }
                    }
                }, errorHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(disconnectReceiver);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens when no connected callback arrived.
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
            HyperLog.e(UsageService.class.getSimpleName(), "NetworkStateReceiver was not registered");
        }

        if (connectionManager != null) {
            try {
                connectionManager.unregisterConnectionListener(this);
            } catch (SMCException e) {
                HyperLog.e("UsageService", "Error unregistering listener", e);
            }
        }
        // Stops the minute timer, so no updateUsage runs after the service is torn down.
        usageSubscription.unsubscribe();

        // Only announce the stopped service while the user is still logged in
        if (sharedPrefs.isLoggedIn()) {
            sendBroadcast(new Intent("com.mobilise.hotspots.USAGE_SERVICE_STATE"));
        }

        super.onDestroy();
    }

    private void updateUsage() {
        // Readings from the previous tick; a value of -1 is treated as having no earlier reading.
        long lastMobile = sharedPrefs.getDeviceCurrentMobileUsage();
        long lastOther = sharedPrefs.getDeviceCurrentWifiUsage();
        // Other traffic is derived as all traffic minus mobile traffic.
        long currentMobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        long currentOther = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
                - currentMobile;

        // A zero reading does not overwrite the stored mobile baseline.
        if (currentMobile != 0) {
            sharedPrefs.setCurrentMobileUsage(currentMobile);
        }

        // The other-traffic baseline is updated whenever it reads nonzero.
        if (currentOther != 0) {
            sharedPrefs.setCurrentWifiUsage(currentOther);
        }

        long deltaMobile = 0;
        long deltaOther = 0;
        if (lastMobile != -1) {
            // With last 1000 and current 1500 the delta is 500; if the counter fell, say to 200
            // after restarting from zero, the whole 200 counts as new use.
            deltaMobile = (currentMobile - lastMobile) >= 0 ? (currentMobile - lastMobile) : currentMobile;
        }
        if (lastOther != -1) {
            deltaOther = (currentOther - lastOther) >= 0 ? (currentOther - lastOther) : currentOther;
        }

        // The returned Realm is passed on to the monthly query below.
        Realm realm = dataManager.saveDataUsage(System.currentTimeMillis(), deltaMobile, deltaOther);

        // Only checked while alerts are on and none has been shown yet; settings saving clears the
        // shown flag again.
        if (sharedPrefs.isShowUsageAlert() && !sharedPrefs.wasAlertShown()) {
            long currentUsage = dataManager.getMonthlyMobileUsage(sharedPrefs.getResetDayOfMonth(), realm);
            // Setting the flag before notifying keeps later ticks from showing the notification
            // once more.
            if (currentUsage >= sharedPrefs.getUsageLimit()) {
                sharedPrefs.setAlertShown(true);
                UsageUtils.showNotification(this);
            }
        }
    }

    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (activeNetwork instanceof WifiNetworkInfo) {
                    connectionManager.disconnect((WifiNetworkInfo) activeNetwork);
                }
            } catch (SMCException e) {
                HyperLog.e("UsageService", "Error disconnecting manager", e);
            }
            // Removes the foreground notification even when no Wi-Fi network was disconnected.
            stopForeground(true);
        }
    };

    /**
     * On a connectivity broadcast for a connected Wi-Fi network, records a recent connection using
     * the SSID and flag of the network last reported to onConnection.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (activeNetwork instanceof WifiNetworkInfo) {
                    WifiNetworkInfo wifiNetworkInfo = (WifiNetworkInfo) activeNetwork;
                    String ssid = wifiNetworkInfo.getSsid();
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (netInfo.isConnected()) {
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            dataManager.saveRecentConnection(System.currentTimeMillis(), ssid, wifiNetworkInfo.isIpassNetwork());
                        }
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onConnection(boolean isConnected, ActiveNetwork activeNetwork) {
        if (isConnected) {
            this.activeNetwork = activeNetwork;
            // Registered once, on the first connected callback; each later connect reaches this
            // one registration.
            if (!networkStateRegistered) {
                networkStateRegistered = true;
                registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }
}
