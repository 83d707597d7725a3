package com.sollevel.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the device's network as the app sees it.
 */
public class NetworkUtils
{
    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * @return true when a network is connected or connecting
     */
    public static boolean isNetworkAvailable(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * @return true when the system blocks this app's network requests (e.g. in doze)
     */
    public static boolean areNetworkRequestsBlocked(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }
}
