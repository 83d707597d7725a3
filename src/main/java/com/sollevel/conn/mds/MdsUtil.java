/*
 * Answers questions about mobile data with static helpers. isMdsConnected and isMdsRoaming both go
 * through getMobileInfo, which uses the active network when it is mobile and otherwise looks up
 * the mobile network's info directly. getDetailedNetworkClass maps TelephonyManager's radio type
 * to a generation label.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Questions about the mobile data connection, answered by the ConnectivityManager and the
 * TelephonyManager.
 */
public class MdsUtil
{
    @SuppressWarnings("deprecation")
    private static NetworkInfo getMobileInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, both callers report false.
        if (cm == null)
            return null;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The active network is used when it is mobile; otherwise, including when no network is
        // active, the TYPE_MOBILE info is fetched, which may itself be null and then makes both
        // callers return false.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE)
            return info;
        return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True when a mobile data connection is up.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMdsConnected(Context context)
    {
        NetworkInfo info = getMobileInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the mobile data connection is up on a roaming network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMdsRoaming(Context context)
    {
        NetworkInfo info = getMobileInfo(context);
        // Roaming counts only while the mobile network is connected; a roaming but disconnected
        // network gives false.
        return info != null && info.isConnected() && info.isRoaming();
    }

    /**
     * The generation of the mobile radio: "2G", "3G", "4G", "5G", or "UNKNOWN".
     */
    @SuppressWarnings("MissingPermission")
    public static String getDetailedNetworkClass(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        // A missing TelephonyManager leaves the type as NETWORK_TYPE_UNKNOWN, which falls to the
        // default branch.
        try {
            if (tm != null)
                type = tm.getNetworkType();
        } catch (SecurityException e) {
            // Without the phone state permission the label is "UNKNOWN", the same as for an
            // unrecognized type.
            return "UNKNOWN";
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // LTE and IWLAN both map to "4G"; for example, NETWORK_TYPE_HSPAP lands in the block
            // above and gives "3G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Any type not listed, including NETWORK_TYPE_UNKNOWN, gives "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }
}
