package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sollevel.constants.EnumTransportNetwork;

/**
 * This class implements the INetworkTransportManager interface for SDK versions below 21,
 * where no network transport requests are made.
 */
@SuppressLint("NewApi")
public class NetworkTransportManager implements NetworkTransportHelper.INetworkTransportManager
{
    protected static String TAG = "OM." + NetworkTransportManager.class.getSimpleName();

    /**
     * The methods of this class don't do anything.
     * @param connMgr
     */
    NetworkTransportManager(ConnectivityManager connMgr)
    {}

    @Override
    public boolean evaluate(boolean hasInternet)
    {
        // Every method reports no work: false, null, or NOT_REQUESTED. To callers, a transport on
        // these SDK levels never becomes available.
        return false;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities()
    {
        return null;
    }

    @Override
    public Network getTransportNetwork()
    {
        return null;
    }

    @Override
    public boolean releaseNetwork()
    {
        return false;
    }

    @Override
    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transport)
    {
        return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
    }
}
