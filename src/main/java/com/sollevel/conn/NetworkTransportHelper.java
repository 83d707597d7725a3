package com.sollevel.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.DeviceInfo;

/**
 * NetworkTransportHelper wrapper class
 */

public class NetworkTransportHelper
{
    private static String TAG = "OM." + NetworkTransportHelper.class.getSimpleName();

    /**
     * Enum for Network Transport request status code.
     */
    public enum NetworkTransportStatusCode
    {
        /**
         * NOT_REQUESTED: no request was filed or filing failed. REQUESTED: a request is pending
         * its callback. AVAILABLE: the same transport is already up.
         */
        NOT_REQUESTED,
        REQUESTED,
        AVAILABLE
    }

    interface INetworkTransportManager
    {
        boolean evaluate(boolean hasInternet);

        NetworkCapabilities getNetworkCapabilities();

        Network getTransportNetwork();

        boolean releaseNetwork();

        NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transport);
    }

    private INetworkTransportManager mNetworkInterface;
    /**
     * One instance per process. The context passed on the first getInstance call builds it, and
     * later contexts are ignored.
     */
    private static NetworkTransportHelper mNetworkInterfaceHelper = null;

    private NetworkTransportHelper(Context context)
    {
        // SDK Target 6.0 and above.
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
        {
            Log.d(TAG, "creating NetworkTransportManager for API 23 and above");
            mNetworkInterface = new NetworkTransportManager_API23(getConnectivityManager(context));
        }
        else if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            Log.d(TAG, "creating NetworkTransportManager for API 21 to 22");
            mNetworkInterface = new NetworkTransportManager_API21(getConnectivityManager(context));
        }
        else
        {
            Log.d(TAG, "creating NetworkTransportManager for API lower than 21");
            mNetworkInterface = new NetworkTransportManager(getConnectivityManager(context));
        }
    }

    private ConnectivityManager getConnectivityManager(Context context)
    {
        // Cast from the generic system service lookup for CONNECTIVITY_SERVICE.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkTransportHelper getInstance(Context context)
    {
        if (mNetworkInterfaceHelper == null)
            mNetworkInterfaceHelper = new NetworkTransportHelper(context);
        return mNetworkInterfaceHelper;
    }

    /**
     * verifies if the specified transport is still alive,it will eventually either successfully re-validate the previously dead network or record that it 
     * appears to still be dead.
     * @param hasInternet whether internet connectivity was observed on the network
     * @return true if request is happening else false
     */
    public boolean evaluate(boolean hasInternet)
    {
        return mNetworkInterface.evaluate(hasInternet);
    }

    /**
     * NetworkCapabilities wrapper
     * NetworkCapabilities object is bundle of active network feature
     * at that time.
     * @return NetworkCapabilities
     */
    public NetworkCapabilities getNetworkCapabilities()
    {
        return mNetworkInterface.getNetworkCapabilities();
    }

    /**
     * Network wrapper
     * @return Network
     */
    public Network getTransportNetwork()
    {
        if (mNetworkInterface != null)
        {
            // Below API 21 the capabilities are always null, so nothing is logged and the returned
            // network is null.
            if (mNetworkInterface.getNetworkCapabilities() != null)
                Log.i(TAG, mNetworkInterface.getNetworkCapabilities().toString());

            return mNetworkInterface.getTransportNetwork();
        }
        else
        {
            return null;
        }
    }

    /**
     * releases the current network request from a previous call.
     * @return true if request is happening else false
     */
    public boolean releaseNetwork()
    {
        return mNetworkInterface.releaseNetwork();
    }

    /**
     * requests that the system open the specified transport.
     * @param transport EnumTransportNetwork
     * @return NetworkTransportStatusCode
     */
    public NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transport)
    {
        return mNetworkInterface.requestNetwork(transport);
    }
}
