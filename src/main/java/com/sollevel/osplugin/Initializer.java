/*
 * Sets up the plugin's broadcast receivers and cached system services as a single shared instance.
 * Creating it registers the location helper, builds the device receivers, registers connectivity
 * and then the priority device intents through DeviceIntentHelper, and subscribes a
 * location-request receiver to EventCenter, all inside the constructor. Wifi receivers are built
 * and registered only when registerWifiIntents is called, and unregisterWifiIntents removes them.
 * mAreWifiIntentsRegistered records which of those two last completed without an exception. System
 * managers are cached in static fields, so every caller reuses the first lookup.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.battery.OSBatteryReceiver;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.osplugin.location.OSLocationProviderChangedReceiver;
import com.sollevel.util.Log;

/**
 * Initializes Device and wifi event receivers
 */

@SuppressWarnings("PMD.AvoidUsingShortType")
public class Initializer {
    private static String TAG = "OM.Initializer";

    /**
     * This is the context from the first getInstance call. Every registration and service lookup
     * uses it, and contexts passed to later getInstance calls are ignored.
     */
    private Context mContext;
    /**
     * These are static caches filled on first use, one per service and shared by all callers. A
     * failed lookup leaves the field null, so the next call tries again.
     */
    private static WifiManager mWifiManager;
    private static ConnectivityManager mConnectivityManager;
    private static LocationManager mLocationManager;

    private WifiIntentHelper mWifiIntentHelper;
    private DeviceIntentHelper mDeviceIntentHelper;

    /**
     * Device receivers are created once in the constructor and keep the same object for the
     * instance's lifetime, which is what lets IntentHelper's map recognise a repeat registration.
     */
    private OSConnectionReceiver mConnectionReceiver = null;
    private OSScreenEventReceiver mScreenEventReceiver = null;
    private OSShutdownReceiver mShutDownReceiver = null;
    private OSLocaleChangeReceiver mLocaleChangeReceiver = null;
    private OSUserSwitchReceiver mUserSwitchEventReceiver = null;

    /**
     * Wifi receivers stay null until their register method first runs, and then they are reused on
     * every later call.
     */
    private OSWifiStateChangeReceiver mWifiStateChangeReceiver = null;
    private OSWifiNetworkChangeReceiver mWifiNetworkChangeReceiver = null;
    private OSWifiScanResultReceiver mWifiScanResultReceiver = null;
    private OSWifiSupplicantStateReceiver mWifiSupplicantStateReceiver = null;
    private OSWifiSupplicantConnectionReceiver mWifiSupplicantConnReceiver = null;
    private OSWifiRssiReceiver mWifiRssiReceiver = null;
    private OSBatteryReceiver mOSBatteryReceiver = null;
    private OSLocationProviderChangedReceiver mLocationProviderChangedReceiver = null;
    private OMLocationRequestReceiver mLocationRequestReceiver;

    /**
     * Set only after all six wifi registrations finish without an exception, and cleared only
     * after the unregister block finishes.
     */
    private boolean mAreWifiIntentsRegistered = false;
  
    // singleton instance
    private static Initializer mInitializer = null;

    /**
     * Accessor for singleton Initializer instance
     * @param context context used to create the instance on the first call
     * @return the Initializer instance
     */
    public static Initializer getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance whatever
        // context they pass.
        if (mInitializer == null) {
        	mInitializer = new Initializer(context);
        }
        return mInitializer;
    }
    
    /**
     * Constructor
     */
    private Initializer(Context context) {
        mContext = context;

        mWifiIntentHelper = WifiIntentHelper.getInstance();
        mDeviceIntentHelper = DeviceIntentHelper.getInstance();
          
        LocationHelper.getInstance(context).register(true, false);

        // create receivers here
        mConnectionReceiver = new OSConnectionReceiver();
        // The receivers must exist before the register calls below, because
        // IntentHelper.registerReceiver only logs and returns when it is given a null receiver.
        mScreenEventReceiver = new OSScreenEventReceiver();
        mUserSwitchEventReceiver = new OSUserSwitchReceiver();
        mLocaleChangeReceiver = new OSLocaleChangeReceiver();
        mShutDownReceiver = new OSShutdownReceiver();
        mLocationRequestReceiver = new OMLocationRequestReceiver(context);

        mOSBatteryReceiver = new OSBatteryReceiver(false);
        mLocationProviderChangedReceiver = new OSLocationProviderChangedReceiver();

        // OSConnectionReceiver calls Initializer.getInstance when it handles a connectivity change
        // without an injected manager, so mInitializer has to be set by then; it is assigned once
        // this constructor returns.
        registerConnectivityIntent();
        registerPriorityIntents();
        //subscribe to location request events
        registerOMLocationRequestEvent(context);
    }

    /**
     * Register for connectivity change intent
     */
    private void registerConnectivityIntent() {
        // The constructor has already created this receiver, so the guard only matters if the
        // field has been cleared.
        if (mConnectionReceiver == null) {
            mConnectionReceiver = new OSConnectionReceiver();
        }
        mDeviceIntentHelper.registerConnectivityIntent(mContext, mConnectionReceiver);
    }

    /**
     * Subscribe for OMLocationRequestEvent
     * @param context context for the location request receiver
     */
    private void registerOMLocationRequestEvent(Context context) {
        if (mLocationRequestReceiver == null) {
            mLocationRequestReceiver = new OMLocationRequestReceiver(context);
        }
        EventCenter eventCenter = EventCenter.getInstance();
        // This receiver is fed through EventCenter broadcasts of OMLocationRequestEvent, not
        // through Android intents, so it never enters IntentHelper's registration map.
        eventCenter.subscribe(OMLocationRequestEvent.class, mLocationRequestReceiver);
    }

    /**
     * Register for intents that should take higher priority than wifi
     */
    private void registerPriorityIntents(){
        // Each call is skipped inside DeviceIntentHelper when that receiver is already registered,
        // so running this method again has no further effect.
        mDeviceIntentHelper.registerScreenIntent(mContext, mScreenEventReceiver);
        mDeviceIntentHelper.registerUserIntentReceiver(mContext, mUserSwitchEventReceiver);
        mDeviceIntentHelper.registerLocaleIntent(mContext, mLocaleChangeReceiver);
        mDeviceIntentHelper.registerShutdownIntent(mContext, mShutDownReceiver);
        mDeviceIntentHelper.registerBatteryIntentReceiver(mContext, mOSBatteryReceiver);
        mDeviceIntentHelper.registerLocationProviderChangedReceiver(mContext, mLocationProviderChangedReceiver);
    }

    /**
     * Unregister for intents that should take higher priority than wifi
     */
    private void unregisterPriorityIntents(){
        IntentHelper.unregisterReceiver(mContext, mScreenEventReceiver);
        IntentHelper.unregisterReceiver(mContext, mUserSwitchEventReceiver);
        IntentHelper.unregisterReceiver(mContext, mLocaleChangeReceiver);
        IntentHelper.unregisterReceiver(mContext, mShutDownReceiver);
        IntentHelper.unregisterReceiver(mContext, mOSBatteryReceiver);
        IntentHelper.unregisterReceiver(mContext, mLocationProviderChangedReceiver);
  
    }

    /*
     * API's to setup and unregister Wifi Intents.
     */
    public boolean areWifiIntentsRegistered() {
        return mAreWifiIntentsRegistered;
    }

    /**
     * Singleton instance of ConnectivityManager
     * @param context This is needed only the first call to this method.
     * @return ConnectivityManager
     */
    ConnectivityManager getConnectivityManagerInstance(Context context) {
        // The context is read only when the cache is empty; after that the argument is ignored and
        // the cached manager is returned.
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        }
        return mConnectivityManager;
    }
    /**
     * Singleton instance of LocationManager
     * @return LocationManager
     */

    public LocationManager getLocationManagerInstance() {
         if (mLocationManager == null) {
            mLocationManager = (LocationManager)mContext.
                    getSystemService(Context.LOCATION_SERVICE);
            // The error is logged but null is still returned, so callers must handle a missing
            // service.
            if (mLocationManager == null) {
                Log.e(TAG, "LocationManager service doesnt exist");
            }

        }
        return mLocationManager;
    }

    /**
     * Singleton instance of WifiManager
     * @return WifiManager
     */
    public WifiManager getWifiManagerInstance() {
         // Same lazy lookup as the location manager, through mContext. A null result is logged,
         // returned and not cached, so the next call looks the service up again.
         if (mWifiManager == null) {
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager == null) {
                Log.e(TAG, "wifi service doesnt exist");
            }
        }
        return mWifiManager;
    }
    /**
     * Register for wifi network change intent
     */
    void registerNetworkChange() {
        // The receiver is created on the first call and reused, so repeated calls hand
        // WifiIntentHelper the same object.
        if (mWifiNetworkChangeReceiver == null) {
        	mWifiNetworkChangeReceiver = new OSWifiNetworkChangeReceiver();
        }
        mWifiIntentHelper.registerNetworkChangeIntent(mContext, mWifiNetworkChangeReceiver);
    }
  
    /**
     * Register for rssi changed intent
     */
     void registerRssiChangeIntent() {
        if (mWifiRssiReceiver == null) {
        	mWifiRssiReceiver = new OSWifiRssiReceiver();
        }
        mWifiIntentHelper.registerRssiIntent(mContext, mWifiRssiReceiver);
    }

    /**
     * Register for supplicant connection intent.
     */
    void registerSupplicantConnectionChange() {
        if (mWifiSupplicantConnReceiver == null) {
            mWifiSupplicantConnReceiver = new OSWifiSupplicantConnectionReceiver();
        }
        mWifiIntentHelper.registerSupplicantConnectionIntent(mContext, mWifiSupplicantConnReceiver);
    }

    /**
     * Register for supplicant state change intent.
     */
     void registerSupplicantStateChange() {
        if (mWifiSupplicantStateReceiver == null) {
        	mWifiSupplicantStateReceiver = new OSWifiSupplicantStateReceiver();
        }
        mWifiIntentHelper.registerSupplicantStateIntent(mContext, mWifiSupplicantStateReceiver);
    }

     /**
      * Register for Wifi intents
      */
    public void registerWifiIntents() {
        Log.i(TAG, "registering for wifi events");

        // Registration runs in this order: wifi state, scan results, network change, RSSI,
        // supplicant connection, supplicant state. An exception from any step is logged and skips
        // the remaining steps, leaving the flag as it was.
        try {
        	registerWifiStateChange();
        	registerWifiScanResultChange();
        	registerNetworkChange();
        	registerRssiChangeIntent();
        	registerSupplicantConnectionChange();
        	registerSupplicantStateChange();
            // This is reached only when all six calls above return normally.
            mAreWifiIntentsRegistered = true;
        } catch (Exception ie) {
            Log.e(TAG, "Exception:", ie.getMessage());
        }
    }
 
    /**
     * Register the wifi scan results change intent with a ScanResultReceiver.
     */
     void registerWifiScanResultChange() {
        if (mWifiScanResultReceiver == null) {
        	mWifiScanResultReceiver = new OSWifiScanResultReceiver();
        }
        mWifiIntentHelper.registerScanResultIntent(mContext, mWifiScanResultReceiver);
    }

    /**
     * Register the wifi state change intent with a state change receiver.
     */
     void registerWifiStateChange() {
        if (mWifiStateChangeReceiver == null) {
        	mWifiStateChangeReceiver = new OSWifiStateChangeReceiver();
        }
        mWifiIntentHelper.registerWifiStateChangeIntent(mContext, mWifiStateChangeReceiver);
    }

    /**
     * Unregister for wifi network, supplicant, wifi state and rssi intents
     */
     public void unregisterWifiIntents() {
        Log.i(TAG, "unregistering from wifi events");

        // An exception from any unregister call is logged and skips the calls after it, including
        // clearing the flag, which then still reads true.
        try {
        	IntentHelper.unregisterReceiver(mContext, mWifiNetworkChangeReceiver);
        	IntentHelper.unregisterReceiver(mContext, mWifiSupplicantConnReceiver);
        	IntentHelper.unregisterReceiver(mContext, mWifiSupplicantStateReceiver);
        	IntentHelper.unregisterReceiver(mContext, mWifiStateChangeReceiver);
        	IntentHelper.unregisterReceiver(mContext, mWifiRssiReceiver);
        	mAreWifiIntentsRegistered = false;
        } catch (Exception ie) {
            Log.e(TAG, "Exception:", ie.getMessage());
        }
    }
}
