package com.sollevel.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebSettings;

import com.sollevel.data.ApplicationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility to provide devices information.
 * It provides device id of the Android device.
 * Android device id is scrambled so that even if it gets disclosed,
 * it can not be used by third party to identify the device.
 */
public class DeviceInfo {

    /**
     * SDK level constants are compared against Build.VERSION.SDK_INT. There is no constant for
     * level 22 or 25, so code needing those levels must use literals or the platform's
     * VERSION_CODES.
     */
    public static final int FROYO_SDK_8 = 8;
    public static final int GINGERBREAD_SDK_9 = 9;
    public static final int GINGERBREAD_SDK_10 = 10;
    public static final int HONEYCOMB_SDK_11 = 11;
    public static final int HONEYCOMB_SDK_12 = 12;
    public static final int HONEYCOMB_SDK_13 = 13;
    public static final int ICE_CREAM_SANDWICH_SDK_14 = 14;
    public static final int ICE_CREAM_SANDWICH_SDK_15 = 15;
    public static final int JELLY_BEAN_SDK_16 = 16;
    public static final int JELLY_BEAN_SDK_17 = 17;
    public static final int JELLY_BEAN_SDK_18 = 18;
    public static final int KITKAT_SDK_19 = 19;
    public static final int KITKAT_WATCH_SDK_20 = 20;
    public static final int LOLIPOP_SDK_21 = 21;
    public static final int MARSHMALLOW_SDK_23 = 23;
    public static final int NOUGAT_SDK_24 = 24;
    public static final int OREO_SDK_26 = 26;
    public static final int PIE_SDK_28 = 28;
    public static final int Q_SDK_29 = 29;

    public static final String FAULTY_MARSHMALLOW_RELEASE = "6.0";

    private static String TAG = "DeviceInfo";

    static public String getDescription() {
    	// Eleven Build fields joined by ':'. A field that itself contains ':' makes the string
    	// impossible to split back into fields reliably.
    	return String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s"
    		,android.os.Build.BOARD
    		,android.os.Build.BRAND
    		,android.os.Build.DEVICE        // Industrial Design Name
    		,android.os.Build.DISPLAY
    		,android.os.Build.HOST
    		,android.os.Build.ID
    		,android.os.Build.MODEL
    		,android.os.Build.PRODUCT
    		,android.os.Build.TAGS
    		,android.os.Build.TYPE
    		,android.os.Build.USER );
    }

    /**
     * This should return a non-empty Device Id
     * @param ctx the application Context
     * @return The AndroidId string (randomly generated an UUID if needed)
     */
    static String getAndroidID(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Android ID can be the fixed value "9774d56d682e549c" or empty
        if (StringUtil.isNullOrEmpty(androidId) || androidId.equalsIgnoreCase(BAD_ANDROID_ID)) {
            // The fallback is random on every call, so two calls can return different ids.
            // getSecuredDeviceId keeps the id stable by persisting the hash derived from the first
            // value.
            androidId = UUID.randomUUID().toString().replace("-", "");	// generate the unsecured UUID
        }
        return androidId;
    }
    /**
     * Android device SDK version code such as 21 for LOLIPOP_SDK_21
     * @return Android device SDK version code
     */
    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return Android device release name
     */
    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }
    
    /**
     * Identifies if the device runs the faulty Marshmallow release "6.0"
     * @return boolean 
     */
    public static boolean isFaultyMarshmallowReleaseVersion() {
    	// Both checks are needed. SDK 23 alone also matches later 6.0.x releases, and only the
    	// exact release string "6.0" counts as faulty.
    	return (getAndroidSdkVersion() == MARSHMALLOW_SDK_23 && 
    			getAndroidRelease().equalsIgnoreCase(FAULTY_MARSHMALLOW_RELEASE));
    }
    
    /**
     * return the hashed Secured Device Id
     * @param context the application Context
     * @return the security encoded device Id of the Android device
     */
    synchronized public static String getSecuredDeviceId(Context context) {
        // An empty cache means not yet resolved. The method is synchronized, so only one thread
        // reads the preferences or hashes, and every caller sees the same cached value.
        if (StringUtil.isNullOrEmpty(cachedSecureDeviceId)) {
            String deviceID = ApplicationPrefs.getInstance(context).getDeviceId();
            // A stored id always wins over recomputing. Without this, a random fallback Android ID
            // would produce a new device id on each process start.
            if (StringUtil.isNullOrEmpty(deviceID)) {
                // generate the device ID with Android Device Id, secret salt and app package name
                deviceID = getSHA256Encoded(getAndroidID(context) + SECRET_SALT + context.getPackageName());
                // for future device id requests
                ApplicationPrefs.getInstance(context).setDeviceId(deviceID);
            }

        	cachedSecureDeviceId = deviceID;
        }

    	return cachedSecureDeviceId;
    }

   /**
     *
     * @param ctx application context
     * @return WebKit default userAgent
     */
    public static String getUserAgent(Context ctx) {
        String defaultUserAgent = "";

        // WebSettings.getDefaultUserAgent exists only from API 17, so older devices get an empty
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultUserAgent = WebSettings.getDefaultUserAgent(ctx);
        }

        return defaultUserAgent;
    }
    /**
     * Check if the current device is running Android-Q
     * @return boolean indicating if the device is running Android Q
     */
    public static boolean isAndroidQ() {
        // This is an exact match, so later releases return false.
        return Build.VERSION.SDK_INT == Q_SDK_29;
    }    

    private static String getSHA256Encoded(String pBytes) {
        String HashText = new String();
        byte[] digest = null;
    	try {
            MessageDigest messageDigest;
    		messageDigest = MessageDigest.getInstance("SHA-256");
            digest = messageDigest.digest(pBytes.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getSHA256Digest: ", e.getMessage());
        }         
        // URL-safe, no padding and no line breaks: a 32-byte SHA-256 digest is 256 bits, which
        // needs ceil(256/6) = 43 characters.
        HashText = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return HashText;
    }

    private final static String BAD_ANDROID_ID = "9774d56d682e549c";
    private static String cachedSecureDeviceId = "";
    private static final String SECRET_SALT = "#SALT_PLACEHOLDER";
}
