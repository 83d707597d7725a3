/*
 * Static helpers for probing. They read the SDK version, map four directory ids to auth method
 * codes, build session ids from a stored counter, and check whether the probe policy excludes this
 * device.
 */
package com.sollevel.themis;

import android.content.Context;
import android.os.Build;

import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.ProbePolicy;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Usid;

import java.util.List;

/**
 * Themis Util class
 *
 */

public class ThemisUtil
{

    private static final String TAG = "ThemisUtil";
    public static final int LOLIPOP_SDK_21 = 21;
    public static final int MARSHMALLOW_SDK_23 = 23;


    /**
     * Compares now against duration on its own rather than against start plus duration. With now
     * 100 and start 50, a duration of 80 gives true and a duration of 150 gives false.
     */
    static boolean canInitiateAPICall(long now, long start, long duration)
    {
        return now >= start && now >= duration;
    }

    /**
     * The android SDK version on the device
     *
     * @return the return values can be defined in {@link android.os.Build.VERSION_CODES}
     */
    public static int getAndroidSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Map a Themis directory id to its auth method.
     *
     * @param authDirId given by Themis
     * @return auth method, or an empty string for an unknown id
     */
    public static String getAuthMethodFromThemisDirId(String authDirId)
    {
        // Any id other than the four listed gives an empty string. A null id throws
        // NullPointerException from the string switch.
        String authMethodSSID = "";

        switch (authDirId) {
            case "-108":
                authMethodSSID = "GI";
                break;
            case "-109":
                authMethodSSID = "DS";
                break;
            case "-111":
                authMethodSSID = "FH";
                break;
            case "-112":
                authMethodSSID = "FLT1";
                break;
            default:
                break;
        }

        return authMethodSSID;
    }

    /**
     * The id is "0P", then the client id, then the encoded counter. Each call moves the stored
     * counter forward by one.
     */
    public static String getIncrementedSessionId(Context context)
    {
        String counter = incrementDialerCounter(context);
        return ("0P" + ApplicationPrefs.getInstance(context).getClientID() + counter);
    }

    /**
     * Increment the usid counter to be used in session id
     *
     * @param context
     * @return the encoded incremented usid counter
     */
    private static String incrementDialerCounter(Context context)
    {
        long counter = UserPref.getInstance(context).getProbeDialerCounter();
        // 64^5 is 1073741824. Once the stored value reaches it, the counter resets and becomes 1,
        // so stored values run from 1 to 64^5.
        if (counter >= Math.pow(64, 5))
            counter = 0;
        counter += 1;
        // The new value is saved before it is encoded, so the next call continues from it.
        UserPref.getInstance(context).setProbeDialerCounter(counter);
        return Usid.getEncodedCounter(counter, 5);
    }

    /**
     * Manufacturer and model names are matched without regard to case. excludeAll disables the
     * probe for every model. With no policy or no match, the result is false. If no model matches,
     * later manufacturer entries are still checked.
     */
    static boolean isProbeDisabledInPolicy()
    {
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        int androidOSVersion = DeviceInfo.getAndroidSdkVersion();
        List<ProbePolicy.Manufacturer> policyExcludeManufacturer = CMPolicyManager.getInstance().getProbeExcludedManufacturers();
        if (policyExcludeManufacturer != null) {
            Log.i(TAG, "Probe policy : ", policyExcludeManufacturer.toString());
            for (ProbePolicy.Manufacturer manufacturer : policyExcludeManufacturer) {
                if (manufacturer.getName().equalsIgnoreCase(deviceManufacturer)) {
                    if (manufacturer.isExcludeAll()) {
                        return true;
                    }
                    List<ProbePolicy.Manufacturer.Model> modelList = manufacturer.getModels();
                    if (modelList != null) {
                        for (ProbePolicy.Manufacturer.Model model : modelList) {
                            if (model.getName().equalsIgnoreCase(deviceModel)) {
                                // the first matching model decides the result
                                int minOSVersion = model.getMinOsVersion();
                                int maxOSVersion = model.getMaxOsVersion();
                                // A bound of 0 means no limit on that side. With min 21 and max
                                // 23, SDK 22 is excluded and SDK 24 is not. Both bounds at 0
                                // exclude every version.
                                if ((minOSVersion == 0) && (maxOSVersion == 0)) {
                                    return true;
                                } else if ((minOSVersion != 0) && (maxOSVersion != 0)) {
                                    return androidOSVersion >= minOSVersion && androidOSVersion <= maxOSVersion;
                                } else if (minOSVersion != 0) {
                                    return androidOSVersion >= minOSVersion;
                                } else
                                    return androidOSVersion <= maxOSVersion;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accepts the same four ids that getAuthMethodFromThemisDirId maps.
     */
    public static boolean isThemisAuthDirectoryId(String directoryId)
    {
        switch (directoryId) {
            case "-108":
            case "-109":
            case "-111":
            case "-112":
                return true;
            default:
                break;
        }
        return false;
    }

}
