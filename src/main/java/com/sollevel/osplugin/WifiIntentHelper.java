/*
 * Registers each Wi-Fi broadcast receiver for its single platform action, with every registration
 * delivering on one shared background thread. A lazily created singleton starts a HandlerThread in
 * its constructor and wraps that thread's Looper in a Handler. Each register method passes this
 * Handler to the inherited registerReceiver, so the receivers' onReceive runs off the main thread.
 * Each register method first asks the inherited isRegistered and only logs when the receiver is
 * already registered, so a repeated call does not register it twice.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sollevel.util.Log;

class WifiIntentHelper extends IntentHelper
{
    /**
     * Created by the first getInstance call and reused afterwards, so later callers share the same
     * HandlerThread and Handler.
     */
    private static WifiIntentHelper mWifiHelper;

    private WifiIntentHelper() {
        load();
    }

    public static WifiIntentHelper getInstance() {
        if (null == mWifiHelper)
            mWifiHelper = new WifiIntentHelper();

        return mWifiHelper;
    }


    /**
     * Bound to the background thread's Looper and passed to every registration below, so the
     * broadcasts are queued on that thread.
     */
    private Handler mWifiReceiveHandler = null;
    private HandlerThread mHandlerThread = null;
    private static String TAG = "OM.WifiIntentHelper" ;

    private void load() {

        // Handler for processing the wifi broadcasts on a separate thread
        mHandlerThread = new HandlerThread("OM.Wifi_BroadcastReceiver");
        // getLooper returns null unless the thread has been started, so start must come before it.
        mHandlerThread.start();
        Looper looper =  mHandlerThread.getLooper();
        mWifiReceiveHandler =  new Handler(looper);


    }

    void registerNetworkChangeIntent(Context context, OSWifiNetworkChangeReceiver receiver)
    {
        if (isRegistered(receiver)) {
            Log.d(TAG, "network change intent already registered");
        } else {
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(context, receiver, filter, mWifiReceiveHandler);
        }
    }

    void registerSupplicantStateIntent(Context context, OSWifiSupplicantStateReceiver receiver)
    {
        if (isRegistered(receiver)) {
            Log.d(TAG, "supplicant state intent already registered");
        } else {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(context, receiver, filter, mWifiReceiveHandler);
        }
    }

    void registerSupplicantConnectionIntent(Context context, OSWifiSupplicantConnectionReceiver receiver)
    {
        if (isRegistered(receiver)) {
            Log.d(TAG, "supplicant connection intent already registered");
        } else {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            registerReceiver(context, receiver, filter, mWifiReceiveHandler);
        }
    }

    void registerRssiIntent(Context context, OSWifiRssiReceiver receiver)
    {
        if (isRegistered(receiver)) {
            Log.d(TAG, "RSSI intent already registered");
        } else {
            IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            registerReceiver(context, receiver, filter, mWifiReceiveHandler);
        }
    }

    void registerScanResultIntent(Context context, OSWifiScanResultReceiver receiver)
    {
        if (isRegistered(receiver)) {
            Log.i(TAG, "scan result intent already registered");
        } else {
            // Scan results arrive on the same handler thread as the other Wi-Fi broadcasts.
            // OSWifiScanResultReceiver's re-registering of the Wi-Fi intents therefore runs on
            // that thread too.
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(context, receiver, filter, mWifiReceiveHandler);
        }
    }

    void registerWifiStateChangeIntent(Context context, OSWifiStateChangeReceiver receiver)
    {
        if (isRegistered(receiver)) {
            Log.d(TAG, "wifi state change intent already registered");
        } else {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(context, receiver, filter, mWifiReceiveHandler);
        }
    }
}
