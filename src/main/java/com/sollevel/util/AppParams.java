/*
 * Serves app settings read from Android resources, the package version name and two URLs from
 * Config, all through one static Context. setcontext must be called before any getter, since each
 * one reads through that context.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sollevel.R;
import com.sollevel.data.Config;

public class AppParams
{
    /**
     * Shared by all callers; the last context passed to setcontext is the one every getter uses.
     */
    private static Context mContext;

    public static void setcontext(Context ctx)
    {
        mContext = ctx;
    }

    public static String getAmIOnResponse()
    {
        return mContext.getResources().getString(R.string.response_sub_string);
    }

    public static String getAmIOnUrl()
    {
        return mContext.getResources().getString(R.string.am_i_on_url);
    }

    public static int getMinAcSignalLevel()
    {
        return mContext.getResources().getInteger(R.integer.min_ac_signal_level);
    }

    public static int getMinAcDwellDuration()
    {
        return mContext.getResources().getInteger(R.integer.min_ac_dwell);
    }

    public static int getMinSignalLevel()
    {
        return mContext.getResources().getInteger(R.integer.min_signal_level);
    }

    public static int getRelocationInterval()
    {
        return mContext.getResources().getInteger(R.integer.relocation_interval);
    }

    public static int getSuspendInterval()
    {
        return mContext.getResources().getInteger(R.integer.autoconnect_user_suspend_interval);
    }

    public static String getAppVersion()
    {
        // Starts empty, so a package that cannot be found yields an empty string instead of an
        // exception; the catch only logs.
        String version = "";
        try
        {
            // Flags of 0 request only the basic package info, which already includes versionName.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e("AppVersion", "Name not found");
        }

        return version;
    }

    public static String getGcmAckUrl()
    {
        return Config.getInstance(mContext).getGcmAcknowledgmentURL();
    }

    public static String getGcmRegistrationUrl()
    {
        return Config.getInstance(mContext).getGcmRegistrationURL();
    }

    public static boolean isTablet()
    {
        return mContext.getResources().getBoolean(R.bool.is_tablet);
    }

}
