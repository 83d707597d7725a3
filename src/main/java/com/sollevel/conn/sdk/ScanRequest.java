/*
 * Requests a Wi-Fi scan, either directly from the caller or through a short-lived foreground
 * service. makeRequest picks the path. On the service path, onStartCommand promotes the service to
 * the foreground and posts START_SCANSERVICE to ScanRequestHandler. The handler starts a single
 * worker that calls WifiManager.startScan and then posts STOP_SCANSERVICE back. The stop message
 * clears the worker slot and stops the service, so a later request can start a fresh worker.
 */
package com.sollevel.conn.sdk;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sollevel.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Scan Requesting Service and Logic
 *
 */
public class ScanRequest extends Service {

    private static final String TAG = "SMC.ScanRequest";
    private int mStartId = -1;
    private Handler mHandler;

    private static final int START_SCANSERVICE = 0;
    private static final int STOP_SCANSERVICE = 1;

    private static List<ScanResult> mScanResult = new ArrayList<>();

    /**
     * Returns true on both paths, whatever startScan reports, so the caller cannot learn from the
     * result whether a scan was accepted; the outcome shows only in the log.
     */
    public static boolean makeRequest(Context context) {

        // The foreground path is taken only on API 26 and later, and only when Policy allows it;
        // otherwise the scan is requested synchronously on the calling thread.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
               Policy.getForegroundScanEnabled(context)) {
            Intent intent = new Intent(context, ScanRequest.class);
            context.startForegroundService(intent);
            Log.d(TAG, "makeRequest - pushed to worker");
        } else {

            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wm != null && wm.startScan()) {
                Log.d(TAG, "makeRequest - success");
            } else {
                Log.d(TAG, "makeRequest - request denied");
            }
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        mHandler = new ScanRequestHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand - startId: " + startId);

        Notification foregroundNotification = NotificationManager.getInstance().getScanNotification(this);

        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before any work is queued.
        startForeground(NotificationManager.SCAN_NOTIFICATION_ID, foregroundNotification);

        Message message = mHandler.obtainMessage(START_SCANSERVICE);
        mHandler.sendMessage(message);

        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // to redo the scan.
        return Service.START_NOT_STICKY;
    }

    /**
     * Static nested class that holds the service only through a WeakReference, so queued messages
     * do not keep the service reachable. It runs on the looper of the thread that ran onCreate.
     */
    private static class ScanRequestHandler extends Handler {

        private final WeakReference<ScanRequest> mScanRequest;
        private JobThread mJt = null;

        ScanRequestHandler(ScanRequest service) {

            mScanRequest = new WeakReference<ScanRequest>(service);
        }

        private void requestScan() {

            // While a worker exists, further START_SCANSERVICE messages are ignored, so
            // overlapping requests share one scan; mJt is reset only when STOP_SCANSERVICE is
            // handled.
            if (mJt == null) {

                mJt = new JobThread(new Runnable() {

                    public void run() {

                        Log.d(TAG, "worker - start");

                        try {

                            Context context = mScanRequest.get().getApplicationContext();

                            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                            if (wm != null && wm.startScan()) {
                                Log.d(TAG, "worker - scan requested");
                            } else {
                                Log.d(TAG, "worker - unable to request scan");
                            }

                            Log.d(TAG, "worker - success");

                        } catch (Exception e) {

                            Log.e(TAG, "worker - error", e);

                        } finally {

                            // Runs whether or not the scan call threw, so each worker ends by
                            // asking the handler to stop the service.
                            WeakReference<ScanRequest> w =  mScanRequest;

                            if (w != null) {

                                Handler h = w.get().mHandler;

                                if (h != null) {

                                    Log.d(TAG, "worker - stop scan service");
                                    h.sendMessage(h.obtainMessage(ScanRequest.STOP_SCANSERVICE));
                                }
                            }
                        }
                    }
                });

                mJt.start();
            }
        }

        public void handleMessage(Message message) {

            ScanRequest srService = mScanRequest.get();

            switch (message.what) {

                case START_SCANSERVICE:

                    requestScan();
                    break;

                case STOP_SCANSERVICE:

                    // Clearing the worker slot first lets the next START_SCANSERVICE create a new
                    // worker.
                    mJt = null;

                    boolean stopResult = srService.stopSelfResult(srService.mStartId);

                    if (stopResult) {
                        // Job completed
                        srService.mStartId = -1;
                    } else {
                        // Should never see this happen
                        Log.w(TAG, "handleMessage - stopSelfResult failed with startId: " + srService.mStartId + ".  How did this happen?");
                        // When stopSelfResult declines to stop, the service still leaves the
                        // foreground and removes its notification.
                        srService.stopForeground(true);
                    }
                    break;
            }
        }
    }
}
