/*
 * Fetches the current WifiInfo for a caller by starting a foreground service and blocking the
 * caller until the service's handler publishes the result. makeRequest starts the service and
 * waits on the shared LOCK. onStartCommand posts REQUEST_WIFIINFO, and the handler reads
 * WifiManager.getConnectionInfo into the static mWifiInfo and notifies LOCK. It then schedules
 * STOP_SERVICE five seconds later, which clears mWifiInfo and stops the service.
 */
package com.sollevel.conn.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sollevel.util.Log;

import java.lang.ref.WeakReference;

/**
 * WiFiInfo Requesting Service and Logic
 *
 */

@TargetApi(Build.VERSION_CODES.Q)
public class WiFiInfoRequest  extends Service {

    /**
     * Monitor shared by the caller waiting in makeRequest and the handler that publishes
     * mWifiInfo.
     */
    private static final Object LOCK = new Object();

    private static String TAG = "SMC.WiFiInfoRequest";

    private static final int REQUEST_WIFIINFO = 0;
    private static final int STOP_SERVICE = 1;

    private WeakReference<WiFiInfoRequest> mService;
    private WiFiInfoRequestHandler mHandler;

    private int mStartId = -1;
    private static WifiInfo mWifiInfo;

    private final static int TIMEOUT = 10000;

    /**
     * Must run off the main thread: the service and its handler run on the main looper, so a
     * main-thread caller blocks them until the 10000 ms TIMEOUT ends. Below API 29 no service is
     * started, and the call normally just waits out the timeout. The result is whatever mWifiInfo
     * holds when the wait ends, and may be null.
     */
    public static WifiInfo makeRequest(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            Intent intent = new Intent(context, WiFiInfoRequest.class);
            context.startForegroundService(intent);

            Log.i(TAG, "makeRequest - pushed to worker");

        }

        try {
            synchronized (LOCK) {
                LOCK.wait(TIMEOUT);
            }
        } catch (Throwable e) {

            Log.e(TAG, "Throwable in thread: " + e.toString());

        } finally {

            Log.i(TAG, "Done");
        }

        return mWifiInfo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new WiFiInfoRequestHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification foregroundNotification = NotificationManager.getInstance().getLoginNotification(this);

        startForeground(NotificationManager.LOGIN_NOTIFICATION_ID, foregroundNotification);

        Message message = mHandler.obtainMessage(REQUEST_WIFIINFO);
        mHandler.sendMessage(message);

        return Service.START_NOT_STICKY;
    }

    /**
     * An inner class, so its constructor assigns the outer service's mService field and the
     * STOP_SERVICE branch reaches the outer instance.
     */
    private class WiFiInfoRequestHandler extends Handler {

        WiFiInfoRequestHandler(WiFiInfoRequest service) {

            mService = new WeakReference<>(service);
        }

        private void getWiFiInfo() {

            Log.d(TAG, " worker - connection info request start");

            try {
                WifiManager wm = (WifiManager) mService.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (wm != null) {

                    mWifiInfo = wm.getConnectionInfo();

                    synchronized (LOCK) {
                        // notify wakes only one waiting caller. If wm is null or getConnectionInfo
                        // throws, no notify happens and callers wait the full timeout.
                        LOCK.notify();
                    }

                    Log.d(TAG, "worker - connection info requested");
                } else {
                    Log.d(TAG, "worker - unable to get connection info");
                }

            } catch (Exception e) {

                Log.e(TAG, "worker - error", e);

            } finally {

                WeakReference<WiFiInfoRequest> w =  mService;

                if (w != null) {

                    Handler h = w.get().mHandler;

                    if (h != null) {

                        Log.d(TAG, "worker - stop connection info service");
                        // The 5000 ms delay keeps mWifiInfo set long enough for the woken caller
                        // to read it before STOP_SERVICE clears it.
                        h.sendMessageDelayed(h.obtainMessage(STOP_SERVICE), 5000);
                    }
                }
            }
        }

        public void handleMessage(Message message) {

            WiFiInfoRequest wiService = mService.get();

            switch (message.what) {

                case REQUEST_WIFIINFO:

                    getWiFiInfo();
                    break;

                case STOP_SERVICE:

                    // Cleared so a later request that times out returns null rather than this
                    // value.
                    mWifiInfo = null;
                    boolean stopResult = wiService.stopSelfResult(wiService.mStartId);

                    if (stopResult) {
                        // Job completed
                        wiService.mStartId = -1;
                    } else {
                        // Should never see this happen
                        Log.w(TAG, "handleMessage - stopSelfResult failed with startId: " + wiService.mStartId + ".  How did this happen?");
                        wiService.stopForeground(true);
                    }
                    break;
            }
        }
    }
}
