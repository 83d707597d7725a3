/*
 * Wraps one shared Hotspot core and exposes login, disconnect, terms acceptance, location and
 * identifier calls that forward to it, several of them returning URL-encoded strings or null on
 * failure. The constructor runs HotspotInit, which holds the mSyncObj lock while it reads or
 * creates a stored device id and builds the core, recording success in the static initialized
 * flag. Because mDSHotspot, deviceId and the flag are static, all instances share one core, and
 * methods that dereference mDSHotspot need a successful init first. A LocationReceiver fills the
 * location fields from events, and hotspotLocationUpdate reads them on a worker thread.
 */
package com.cytaren.ds;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.devicescape.hotspot.core.CoreUtils;
import com.devicescape.hotspot.core.Hotspot;
import com.devicescape.hotspot.core.HotspotSessionReporter;
import com.devicescape.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.data.DsPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.Initializer;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class OMDSHotspot implements NonObfuscateable {
    private static final String TAG = "OM.DS.OMDSHotspot";
    
    /**
     * Lock that serialises HotspotInit across all instances, because the core, the device id and
     * the initialized flag are static.
     */
    public static Object mSyncObj = new Object();
    
    private static Context appContext;
    private static boolean initialized = false; // set once the Hotspot core has been created

    /**
     * Set only by a successful HotspotInit; forwarding methods such as hotspotLogin and
     * hotspotGetSig dereference it directly, so they need a core to exist first.
     */
    public static Hotspot mDSHotspot;
    public static final String mLicence = "00000000-00000000-00000000-00000000";
    public static String mLocaleStr;
    public static String mModel;
    /**
     * The licence with its hyphens removed, for example "ab-cd" becomes "abcd"; returned by
     * hotspotTypeStr and encoded by hotspotTypeStrEncoded.
     */
    public String mLicenseStripped;
    public String mCountryCode;
    public static String deviceId;
    /**
     * Written by LocationReceiver and read by hotspotLocationUpdate, both while holding this
     * instance's monitor; latitude and longitude start empty, so an update before the first event
     * takes the fallback branch.
     */
    private String latitude = "";
    private String longitude = "";
    private Double altitude;
    private float accuracy;
    private LocationReceiver mLocationReceiver;
    /**
     * Fetched lazily by isGPSProviderEnabled and cached for all instances; a null result is
     * fetched again on the next call.
     */
    static LocationManager locationManager;

    public OMDSHotspot(Context context) {
        HotspotInit(context);
    }

    /* 
       Initialisation may be repeated through reinitHotspot.
       The work is guarded by mSyncObj.
    */
    private void HotspotInit(Context context) {
        // Locale, model and country are refreshed on every call, even when the core already
        // exists; only the device-id lookup and core creation are skipped while initialized is
        // true.
        synchronized(mSyncObj) {
            OMDSHotspot.appContext = context;
            Hotspot.initLogging(context);
            
            mLicenseStripped = mLicence.replaceAll("-", "");
            Locale currentLocale = Locale.getDefault();
            mLocaleStr =  (currentLocale != null) ? currentLocale.toString() : null;
            mModel = Build.MODEL;  // Current build information       
            mCountryCode = currentLocale.getCountry();

            if (!initialized) {
              /*
               * Check if we have the device id
               */
                try {
                    // A stored id is reused when present; when none is stored, the registered flag
                    // is reset to false before a new id is generated and saved, so the id and the
                    // registration state change together.
                    OMDSHotspot.deviceId = DsPref.getPrefDeviceId(appContext);
                    if (OMDSHotspot.deviceId == null) {
                        Log.i(TAG, "Device id is null so generating it");
                        DsPref.getInstance(context).setDsRegistered(false);
                        OMDSHotspot.deviceId = DeviceInfo.getSecuredDeviceId(appContext);
                        DsPref.setPrefDeviceId(appContext, OMDSHotspot.deviceId);
                    }
                } catch (Exception e) {
                    // A failure here leaves deviceId as it was, and the null check below then
                    // decides whether the core is built.
                    com.sollevel.util.Log.e(TAG, e.getMessage());
                }

                if (OMDSHotspot.deviceId != null) {
                    try {
                        com.sollevel.util.Log.i(TAG, "Deviceid :", OMDSHotspot.deviceId);

                        Hotspot.DeviceIdentifiers deviceIds = new Hotspot.DeviceIdentifiers();
                        deviceIds.operatorName = null;

                        deviceIds.deviceId = OMDSHotspot.deviceId;
                        // Pipe-separated string made of a scheme and four host names, passed as
                        // the fifth Hotspot constructor argument.
                        String authSrvs = "https" + "|" +
                                      "service-w.example" + "|" +
                                      "service-w.example" + "|" +
                                      "service-l.example" + "|" +
                                      "service-c.example";

                        Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();

                        config.logUploadMode = 1;
                        config.maxGreyShade = 14;
                        mDSHotspot = new Hotspot(context,
                                                 mLicence,
                                                 deviceIds,
                                                 config,
                                                 authSrvs,
                                                 false);
						// Set only after the constructor returns, so a throwing constructor leaves
						// the flag false and a later reinitHotspot can retry.
						initialized = true;
                        HotspotLogger.info(TAG, "License: " + mLicence + " deviceId: " + deviceId);
                    } catch (Exception e) {
                        initialized = false;
                        e.getMessage();
                        
                        com.sollevel.util.Log.e(TAG, e.getMessage());
            
                    }
                } /* (OMDSHotspot.deviceId != null) */
                else {
                    initialized = false;
                    String msg = "Cannot proceed: no deviceId";
                    HotspotLogger.error(TAG, msg);
                }
            } else {
                // A repeat call while the flag is set only logs this error; the locale, model and
                // country fields above have still been refreshed.
                String msg = "Hotspot is already initialized";
                HotspotLogger.error(TAG, msg);
            }
        }
        /* Synchronized (mSyncObj) */
        if (mLocationReceiver == null) {
            mLocationReceiver = new LocationReceiver();
            EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationReceiver);
        }
    }

    private boolean hotspotEasywifiNetworkEnable() {
       return mDSHotspot.hotspotEasywifiNetworkEnable(101268, false);
    }

    /* WRAPPER FOR LOGGING */
    public static void hotspotLog(String tag, String msg) {
        HotspotLogger.info(tag, msg);
    }

    /**
     * Writes the full stack trace, including causes, into a string and logs it at info level
     * through HotspotLogger.
     */
    public static void hotspotLogStackTrace(String tag, Exception ex) {
        Writer buffer = new StringWriter();
        PrintWriter pw = new PrintWriter(buffer);
        ex.printStackTrace(pw);
        String stack = buffer.toString();
        hotspotLog(tag, "Trace: " + stack);
    }

    /**
     * Same as the Exception overload; Java selects that overload for Exception arguments because
     * it is the more specific match.
     */
    public static void hotspotLogStackTrace(String tag, Throwable ex) {
        Writer buffer = new StringWriter();
        PrintWriter pw = new PrintWriter(buffer);
        ex.printStackTrace(pw);
        String stack = buffer.toString();
        hotspotLog(tag, "Trace: " + stack);
    }
    

    /**
     * A null mLocaleStr makes URLEncoder.encode throw, and the empty catch turns that, or any
     * other failure, into a null result.
     */
    public String hotspotLocaleEncoded() {
       String locale = null;

       try {
            locale = URLEncoder.encode(mLocaleStr, "UTF-8");
       } catch(Exception e) {
       } 
       return locale;
    }

    public String hotspotModelEncoded() {
       String model = null;

       try {
            model = URLEncoder.encode(mModel, "UTF-8");
       } catch(Exception e) {
       }
       return model;
    }


    public boolean hotspotSetDnsServers(List<InetAddress> addresses) {
        return mDSHotspot.hotspotSetDnsServers(addresses);
    }


    /**
     * Logs only on success; the core's boolean is returned either way.
     */
    public boolean _acceptTC(SSID ssid) {
        boolean ret = hotspotAcceptTC(ssid.getBytes(), ssid.getBssid());
        if (ret) {
            hotspotLog(TAG, "acceptTC succeeded");
        }
        return ret;
    }
    
    
    
    public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
        return mDSHotspot.hotspotAcceptTC(ssid, bssid);
   }

    public String hotspotCountryCode() {
       return mCountryCode;
    }

    public String hotspotCountryCodeEncoded() {
       String countryCodeStr = null;

       try {
            countryCodeStr = URLEncoder.encode(mCountryCode, "UTF-8");
       } catch(Exception e) {
       }
       return countryCodeStr;
    }

    /**
     * Any exception from the core disconnect or the session report gives DS_CONNECT_ERROR (255);
     * the session-ended report runs only after the core disconnect returns, and success gives
     * DS_LOGOUT_OK (20).
     */
    public int hotspotDisconnect() {
        int ret;
        try {
            mDSHotspot.hotspotDisconnect(false);
            new HotspotSessionReporter(appContext,true).sessionEnded();
            ret = DS_LOGOUT_OK;
       } catch (Exception e) {
           e.getMessage();
           ret = DS_CONNECT_ERROR;
       } 
       return ret;
    }

    public String hotspotEncKeyStr() {
       return mDSHotspot.hotspotKeyStr();
    }

    /**
     * Removes newlines before encoding, so "ab\ncd" becomes "abcd" and then its URL-encoded form;
     * any failure, including a null key, gives null.
     */
    public String hotspotEncKeyStrEncoded()  {
       String enc_key_str = null;
       try {
            enc_key_str = hotspotEncKeyStr();
            enc_key_str = enc_key_str.replaceAll("\n", "");
            enc_key_str = URLEncoder.encode(enc_key_str, "UTF-8");
       } catch(Exception e) {
       } 
       return enc_key_str;
    }

    public String hotspotKeyStrEncoded() {
       return null;
    }

    public String hotspotPlainKeyStr() {
       return null;
    }

    public long hotspotGetSequence() {
       return mDSHotspot.hotspotGetSequence();
    }
  
    public String hotspotGetSig() {
        return mDSHotspot.hotspotGetSig();
   }

    public String hotspotGetTC(byte[] ssid, String bssid) {
        return mDSHotspot.hotspotGetTC(ssid, bssid);
   }

    public void hotspotLocationUpdate() {
        // Runs on a named worker thread, so the caller returns at once; exceptions are logged and
        // dropped on that thread.
        new iPassThread (new Runnable() {
            public void run() {
                    try {
                        WifiManager wfMgr = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        
                        if (wfMgr != null) {
                            String lat, lon;
                            Double alt;
                            float acc;
                            // Copies the four fields under the same monitor LocationReceiver uses,
                            // so one update never mixes values from two events.
                            synchronized (OMDSHotspot.this) {
                                lat = latitude;
                                lon = longitude;
                                alt = altitude;
                                acc = accuracy;
                            }
                            // The real fix is sent only when the GPS provider is enabled and both
                            // coordinates are non-empty; text that Double.parseDouble cannot read
                            // throws, and the outer catch then logs it, so no update is sent.
                            if(isGPSProviderEnabled(appContext) && !StringUtil.isNullOrEmpty(lat) && !StringUtil.isNullOrEmpty(lon)) {
                                mDSHotspot.hotspotLocationUpdate(Double.parseDouble(lat),
                                                              Double.parseDouble(lon),
                                                              alt,
                                                              acc,
                                                              null,
                                                              new SSID(wfMgr.getConnectionInfo()),
                                                              null);
                            
                                com.sollevel.util.Log.i(TAG, "hotspotLocationUpdate: latitude, longitude, altitude and SSID");
                            } else {
                                // placeholder values when no location fix is available
                                mDSHotspot.hotspotLocationUpdate(100.0,
                                                            1000.0,
                                                            -1E07, 0.0F,
                                                            null,
                                                            new SSID(wfMgr.getConnectionInfo()),
                                                            null);
                                
                                com.sollevel.util.Log.i(TAG, "hotspotLocationUpdate: Latitude, longitude and altitude not found");
                            }
                            
                        } else {
                            
                            com.sollevel.util.Log.i(TAG, "hotspotLocationUpdate: SSID not available");
                        }	

                    } catch (Exception e) {
                        com.sollevel.util.Log.e(TAG, "Exception:", e.getMessage());

                    }
                
            } }, "SMC.UpdateDSLocation").start();
    }

    /**
     * Marks registration complete in the core by passing DS_CONNECT_REG_COMPLETE (150) with the
     * application context.
     */
    public void hotspotSetDSRegistered() {
         hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);
    }

    private void hotspotSetRegistration(int connect_reg_complete) {
        mDSHotspot.hotspotSetRegistration(appContext, connect_reg_complete);
    }

    /**
     * Returns the core's signature unchanged, with no URL encoding applied; any exception becomes
     * null.
     */
    public String hotspotSigEncoded() {
        String enc_sig = null;
        try {
            enc_sig = hotspotGetSig();
        } catch (Exception e) {
        }
        return enc_sig;
    }

    /**
     * Returns DS_CONNECT_ERROR (255) when the connection info, SSID or BSSID is null, and
     * DS_CONNECT_OK (50) as soon as the core login call returns without throwing; exceptions from
     * the core reach the caller.
     */
    public int hotspotLogin(WifiManager mWifiManager) {
        int rc = DS_CONNECT_ERROR;

        WifiInfo wf = mWifiManager.getConnectionInfo();
        if (wf == null) {
            HotspotLogger.error(TAG, "hotspotLogin: getConnectionInfo returned null");
            return DS_CONNECT_ERROR;
        }
        if ((wf.getSSID() != null) && (wf.getBSSID() != null)) {
            HotspotLogger.info(TAG, "Calling hotspotLogin");
            SSID s = new SSID(wf);
            CoreUtils.stripBssid(wf.getBSSID());
            mDSHotspot.hotspotLogin(wf);
            rc = DS_CONNECT_OK;
            hotspotLog("OMDSHotspot Hotpotlogin called for ", "SSID=<" +s.getString() + ">");
        } 
        else {
            rc = DS_CONNECT_ERROR;
            hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
        }

        return rc;
    }

    public String hotspotTypeStr() { 
        return mLicenseStripped;
    }

    public String hotspotTypeStrEncoded() {
        String lic_enc = null;
        try {
            lic_enc = URLEncoder.encode(mLicenseStripped, "UTF-8");
        } catch(Exception e) {  
        } 
        return lic_enc;
    }

    public void hotspotUploadLogs() {
        try {
            mDSHotspot.hotspotUploadLogs();
        } catch (Exception e) {
        }
    }


    public String hotspotUuid() {
       return mDSHotspot.hotspotUuid();
    }

    public String hotspotUuidEncoded() {
        String uuidstr_enc = null;
        try {
            uuidstr_enc = URLEncoder.encode(hotspotUuid(), "UTF-8");
        } catch(Exception e) {  
        }
        return uuidstr_enc;
    }

    /* WRAPPER FOR LOGGING */
    public static class HotspotLogger {
        public static void info(String TAG, String message) {
            log(Log.INFO, TAG, message);
        }

        public static void error(String TAG, String message) {
            log(Log.ERROR, TAG, message);
        }

        /**
         * Synchronized on the HotspotLogger class, so each message reaches the Android log and the
         * core log as a pair without interleaving with another thread's message; the Android tag
         * gets the time in milliseconds appended after an @, so tag "T" at 1700 ms becomes
         * "T@1700".
         */
        public static synchronized void log(int logLevel, String tag, String message) {
            // Android Logging
            Log.println(logLevel, tag + "@" + System.currentTimeMillis(), message);
            // Hotspot Logging
            Hotspot.hotspotLog(tag, message);


        }
    }

    /**
     * Clearing the flag makes HotspotInit reread the device id and build a new core. The
     * LocationReceiver is subscribed only once per instance.
     */
    public void reinitHotspot(Context context) {
        // The core built by the following init replaces the shared static one, so every instance
        // uses it afterwards.
        initialized = false;
        HotspotInit(context);
    }

    public boolean isHotSpotInitialized()
    {
        // Shared by all instances and reflects only the last init attempt: true after a core was
        // built, false after a failure, a missing device id, or the reset in reinitHotspot.
        return initialized;
    }

    /**
     * Status codes; this class itself uses only DS_CONNECT_OK, DS_CONNECT_ERROR, DS_LOGOUT_OK and
     * DS_CONNECT_REG_COMPLETE, as return values or as an argument to the core.
     */
    public static final int DS_ACCOUNT_EXISTS=0; 
    public static final int DS_ACCOUNT_INVALID_PASSWORD=204; 
    public static final int DS_ACCOUNT_DOES_NOT_EXIST=419; 
    public static final int DS_CONNECT_OK=50; 
    public static final int DS_CONNECT_OK_NOTICE=51; 
    public static final int DS_CONNECT_OK_NO_LOGIN=52; 
    public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE=53; 
    public static final int DS_CONNECT_NOTICE=54; 
    public static final int DS_CONNECT_LOGIN_STARTED=90; 
    public static final int DS_CONNECT_LOGIN_FAILED=100; 
    public static final int DS_CONNECT_NO_CREDENTIALS=102;
    public static final int DS_CONNECT_NEED_USERNAME=103; 
    public static final int DS_CONNECT_NEED_PASSWORD=104; 
    public static final int DS_CONNECT_NEED_BOTH=105; 
    public static final int DS_CONNECT_NEED_TC_ACCEPT=106; 
    public static final int DS_CONNECT_ERROR=255; 
    public static final int DS_CONNECT_REG_COMPLETE=150; 
    public static final int DS_CONNECT_REG_PENDING=151; 
    public static final int DS_CONNECT_REG_ERROR=152; 
    public static final int DS_CONNECT_REG_UNKNOWN=153; 
    public static final int DS_CONNECT_REG_PENDING_ALREADY_REG=154; 


    public static final int DS_LOGOUT_OK = 20; 
    /**
     * Returns true if the device reports a 64-bit ABI.
     * Below Lollipop it always returns false.
     */
    public boolean is64Bit() {

        // SUPPORTED_64_BIT_ABIS exists only from API 21, so older releases take the false branch
        // without reading it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            String[] supported64Bit = android.os.Build.SUPPORTED_64_BIT_ABIS;
            for (String value: supported64Bit) {
                // Matches any ABI name containing "64", for example "arm64-v8a" or "x86_64"; an
                // empty list gives false.
                if (value.contains("64")) {
                    return true;
                }
            }
            return false;

        } else {
            return false;
        }
    }
    
    /**
     * Subscribes to Receiving latitude and longitude
     */
    private class LocationReceiver extends OMEventReceiver<OMLocationEvent>
    {
        @Override
        public void onEvent(OMLocationEvent event)
        {
            // A null event is ignored, and the last stored values stay in use.
            if(event != null)
            {
                synchronized (OMDSHotspot.this) {
                    latitude = event.getLat();
                    longitude = event.getLong();
                    altitude = event.getAltitude();
                    accuracy = event.getAccuracy();
                }
            }	
        }
    }
    
    /**
     * Only the GPS provider counts, so network-based location being on still gives false, as does
     * a null manager.
     */
    private static boolean isGPSProviderEnabled(Context context) {
        if (locationManager == null) {
            locationManager = Initializer.getInstance(context).getLocationManagerInstance();
        }
        
        if (locationManager!=null)
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        else
            return false;
    }
    
}
