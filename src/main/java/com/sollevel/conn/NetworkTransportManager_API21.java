/*
 * Acts as both the ConnectivityManager network callback and the transport manager used on API 21
 * and 22. requestNetwork asks the system for an unrestricted Wi-Fi or cellular network, passing
 * this object as the callback. onAvailable then records the network, binds the whole process to it
 * and broadcasts OMTransportAvailableEvent. onLost broadcasts OMTransportLostEvent, releases the
 * request and clears the stored state, including the process binding. The callbacks and the
 * caller-facing methods share the same fields, and mLastRequestedTransport records whether a
 * request is still registered.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.Log;

/**
 * This class implements the INetworkTransportManager interface for both SDK 21 and 22.
 */
@SuppressLint("NewApi")
public class NetworkTransportManager_API21 extends ConnectivityManager.NetworkCallback implements NetworkTransportHelper.INetworkTransportManager
{
    private static String TAG = "OM." + NetworkTransportManager_API21.class.getSimpleName();

    /**
     * Set in onAvailable and cleared in onLost; evaluate reads it to find the network to report.
     */
    private ActiveTransportNetwork mActiveTransport;
    private Network mTransportNetwork;
    private NetworkCapabilities mNetworkCapabilities;
    private ConnectivityManager mConnectivityManager;
    /**
     * NONE means this callback is not registered; releaseNetwork checks it before unregistering.
     */
    private EnumTransportNetwork mLastRequestedTransport = EnumTransportNetwork.NONE;
    /**
     * Together with mLastRequestedTransport, this lets requestNetwork skip a new request for a
     * transport that is already up.
     */
    private Boolean mIsNetworkAvailable = false;

    NetworkTransportManager_API21(ConnectivityManager connMgr)
    {
        mConnectivityManager = connMgr;
        mTransportNetwork = null;
    }

    /**
     * The result of setProcessDefaultNetwork overwrites mIsNetworkAvailable. A failed bind
     * therefore makes the next requestNetwork for the same transport issue a new request.
     */
    private boolean bindProcessToNetwork(Network network)
    {
        mIsNetworkAvailable = ConnectivityManager.setProcessDefaultNetwork(network);
        Log.i(TAG, "setProcessDefaultNetwork = ", mIsNetworkAvailable);
        return mIsNetworkAvailable;
    }

    /**
     * Maps TRANSPORT_NETWORK_WIFI to TRANSPORT_WIFI and TRANSPORT_NETWORK_CELLULAR to
     * TRANSPORT_CELLULAR. Every other value, NONE included, is logged and treated as cellular.
     */
    private int getTransportMedia(EnumTransportNetwork type)
    {
        int transportMedia = NetworkCapabilities.TRANSPORT_WIFI;
        switch (type)
        {
            case TRANSPORT_NETWORK_WIFI:
                transportMedia = NetworkCapabilities.TRANSPORT_WIFI;
                break;
            case TRANSPORT_NETWORK_CELLULAR:
                transportMedia = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
            default:
                Log.e(TAG, "unsupported type:", type);
                // unsupported types fall back to cellular
                transportMedia = NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        return transportMedia;
    }

    @Override
    public boolean evaluate(boolean hasInternet)
    {
        Log.d(TAG, "evaluateNetwork");
        // Returns true whenever the connectivity manager exists, even when there is no active
        // transport and nothing gets reported.
        boolean didRequest = true;
        ConnectivityManager connectivityManager = mConnectivityManager;
        if (connectivityManager != null)
        {
            if (mActiveTransport != null)
            {
                Network net = mActiveTransport.getNetwork();
                // Asks the system to re-check connectivity on the current transport.
                connectivityManager.reportBadNetwork(net);
            }
            else
                Log.e(TAG, "no active transport network");
        }
        else
        {
            didRequest = false;
            Log.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }
        return didRequest;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities()
    {
        return mNetworkCapabilities;
    }

    @Override
    public Network getTransportNetwork()
    {
        return mTransportNetwork;
    }

    //called when the supplied network is ready to use
    @Override
    public void onAvailable(Network network)
    {
        if (network != null)
        {
            Log.i(TAG, "onAvailable,", "Network:", network.toString());
            super.onAvailable(network);
            // The fields are set before binding and broadcasting, so listeners reacting to the
            // event already see the new network through getTransportNetwork.
            mActiveTransport = new ActiveTransportNetwork(network);
            mTransportNetwork = network;
            mIsNetworkAvailable = true;

            bindProcessToNetwork(mTransportNetwork);

            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(mActiveTransport));
        }
        else
        {
            Log.e(TAG, "invalid active transport network");
        }
    }

    /**
     * Called when the NetworkCapabilities of the Network change.
     * Stores the latest capabilities.
     */
    @Override
    public void onCapabilitiesChanged(Network network,  NetworkCapabilities networkCapabilities)
    {
        super.onCapabilitiesChanged(network, networkCapabilities);
        mNetworkCapabilities = networkCapabilities;
    }

    @Override
    public void onLinkPropertiesChanged(Network network,  LinkProperties linkProperties)
    {
        Log.v(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:", linkProperties.toString());
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive)
    {
        Log.i(TAG, "onLosing,", "Network:", network.toString(), "maxMsToLive:", maxMsToLive);
        super.onLosing(network, maxMsToLive);
    }

    //called when a network disconnects or otherwise no longer satisfies this request
    @Override
    public void onLost(Network network)
    {
        if (network != null)
        {
            Log.i(TAG, "onLost,", "Network:", network.toString());
            super.onLost(network);

            // The lost event wraps the network passed in, not mActiveTransport. releaseNetwork
            // then resets mLastRequestedTransport to NONE, so the next requestNetwork registers
            // again instead of returning AVAILABLE.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new ActiveTransportNetwork(network)));
            releaseNetwork();
            mIsNetworkAvailable = false;
            mTransportNetwork = null;
            mNetworkCapabilities = null;
            // Undoes the process binding made in onAvailable so sockets return to default routing.
            ConnectivityManager.setProcessDefaultNetwork(null);
            mActiveTransport = null;
        }
        else
        {
            Log.e(TAG, "invalid active transport network");
        }
    }

    @Override
    public boolean releaseNetwork()
    {
        Log.d(TAG, "releaseNetwork");
        boolean didRelease = true;
        ConnectivityManager connectivityManager = mConnectivityManager;
        if (connectivityManager != null)
        {
            // Unregisters only while a request is outstanding, so a second release, such as the
            // one from onLost after an explicit release, does nothing.
            if (mLastRequestedTransport != EnumTransportNetwork.NONE)
            {
                connectivityManager.unregisterNetworkCallback(this);
                mLastRequestedTransport = EnumTransportNetwork.NONE;
                mTransportNetwork = null;
            }
        }
        else
        {
            didRelease = false;
            Log.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }
        return didRelease;
    }

    @Override
    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transport)
    {
        // For example, asking for Wi-Fi again after onAvailable for a Wi-Fi request returns
        // AVAILABLE with no new request. A different transport, or a network that was never bound,
        // falls through to a new request.
        if (mIsNetworkAvailable && (mLastRequestedTransport == transport))
        {
            return NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE;
        }

        try
        {
            ConnectivityManager connectivityManager = mConnectivityManager;
            if (connectivityManager != null)
            {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(getTransportMedia(transport));
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                NetworkRequest networkRequest = builder.build();
                if (networkRequest != null)
                {
                    Log.i(TAG, "requestNetwork:", transport);
                    // Drops any earlier request made with this same callback, so only one request
                    // is active at a time.
                    releaseNetwork();
                    connectivityManager.requestNetwork(networkRequest, this);
                    // This is recorded only after requestNetwork returns, so if the call throws,
                    // the field stays NONE and NOT_REQUESTED is returned.
                    mLastRequestedTransport = transport;
                    return NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED;
                }
                else
                {
                    Log.e("not a valid network request");
                }
            }
            else
            {
                Log.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            }
        }
        catch (Exception e)
        {
            // Any exception from building or issuing the request is logged here, and the method
            // falls through to NOT_REQUESTED.
            Log.e(TAG, e.getMessage());
        }
        return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
    }
}
