/*
 * Requests a Wi-Fi or cellular network from ConnectivityManager and reports the first granted
 * network to a callback the caller supplies. One shared instance registers itself as the
 * NetworkCallback. requestNetwork stores the callback and the requested type, and onAvailable
 * records the network and notifies the caller once. releaseNetwork, also reached through onLost,
 * unregisters and clears all of that state. mLastRequestedTransport also marks that a registration
 * is outstanding, so unregistering only happens after a request went through.
 */
package com.sollevel.net.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.util.Log;

/**
 * API 21 and up supports requesting transport network (wifi/cellular)networks
 * This class provides methods to request/release networks.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkTransport extends ConnectivityManager.NetworkCallback {


    public static final String TAG = "OM.NetworkTransport";

    private static NetworkTransport mNetworkTransportHelper;
    private final Context mContext;

    private INetworkTransportCallback mTransportHelperCallback;
    private ConnectivityManager mConnectivityManager;

    private Network mTransportNetwork;
    /**
     * NONE means no callback is currently registered with ConnectivityManager; any other value is
     * the type whose request is outstanding.
     */
    private EnumTransportNetwork mLastRequestedTransport = EnumTransportNetwork.NONE;
    /**
     * Set by the first onAvailable and cleared by releaseNetwork; it blocks repeat notifications
     * for the same request.
     */
    private Boolean mIsNetworkAvailable = false;


    private NetworkTransport(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The first call creates the shared instance with its Context; the Context passed on later
     * calls is ignored.
     */
    public static NetworkTransport getInstance(Context context) {
        if (mNetworkTransportHelper == null) {
            mNetworkTransportHelper = new NetworkTransport(context);
        }

        return mNetworkTransportHelper;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getTransportMedia(EnumTransportNetwork type) {
        // Wi-Fi and cellular map to their NetworkCapabilities transports; any other type, such as
        // NONE, is logged and falls back to cellular.
        int transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
        switch (type) {
            case TRANSPORT_NETWORK_CELLULAR:
                transportType =  NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
            case TRANSPORT_NETWORK_WIFI:
                transportType =  NetworkCapabilities.TRANSPORT_WIFI;
                break;
            default:
                Log.e(TAG, "unsupported type:",type);
        }
        return transportType;
    }

    public Network getTransportNetwork() {
        return mTransportNetwork;
    }

    // Connectivity Manager Network Callback Interfaces
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        // Only the first available network after a request is recorded and reported. Later
        // onAvailable calls are ignored until releaseNetwork resets the flag, and nothing is
        // recorded while no callback is set.
        if ((network != null) && (mTransportHelperCallback != null) && (!mIsNetworkAvailable)) {
            mIsNetworkAvailable = true;
            mTransportNetwork = network;
            mTransportHelperCallback.OnNetworkAvailable(network);
        }
    }

    @Override
    public void onLost(Network network) {
        if (network != null) {
            Log.i(TAG,"onLost,","Network:",network.toString());
            super.onLost(network);
            // Losing the network tears down the whole request, including the stored callback, so
            // the caller gets no further notification and must request again.
            releaseNetwork();
        } else {
            Log.e(TAG,"invalid active transport network");
        }

    }
    // End Connectivity Manager Network Callback Interfaces

    public boolean releaseNetwork() {
        boolean status = true;

        Log.d(TAG, "releaseNetwork");
        mIsNetworkAvailable = false;
        mTransportNetwork = null;
        // With the callback dropped, onAvailable stops reporting until requestNetwork supplies a
        // new one.
        mTransportHelperCallback = null;
        if (mConnectivityManager != null) {
            // Unregister only while a request is outstanding, so a release without a prior request
            // does not hand the platform a callback it never registered.
            if (mLastRequestedTransport != EnumTransportNetwork.NONE) {
                mConnectivityManager.unregisterNetworkCallback(this);
                mLastRequestedTransport = EnumTransportNetwork.NONE;
            }
        } else {
            Log.e(TAG, "failed to get","connectivity","service");
            status = false;
        }

        return status;
    }

    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(
            final EnumTransportNetwork type,final INetworkTransportCallback callback
    ) {

        // The callback is replaced before the early return, so an AVAILABLE answer still sends
        // future notifications to the new caller.
        mTransportHelperCallback = callback;
        // Example: a second Wi-Fi request after onAvailable fired returns AVAILABLE without
        // registering again. A cellular request in the same state goes on to release the Wi-Fi
        // request and re-register.
        if ((mIsNetworkAvailable) && ( mLastRequestedTransport == type)) {
            return NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE;
        }

        // Any exception while building or registering the request yields NOT_REQUESTED and does
        // not record the new type as the last requested type.
        try {
            if (mConnectivityManager != null) {

                NetworkRequest.Builder netRequestBuilder = new NetworkRequest.Builder();
                netRequestBuilder.addTransportType(getTransportMedia(type));
                // NOT_RESTRICTED limits matches to networks usable by ordinary apps.
                netRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                NetworkRequest request = netRequestBuilder.build();

                if (request != null) {
                    Log.i(TAG,"requestNetwork:",type);
                    // An earlier request is released first so this same callback object is not
                    // registered twice. Release clears the stored callback, so it is set again.
                    if (mLastRequestedTransport != EnumTransportNetwork.NONE) {
                        releaseNetwork();
                        mTransportHelperCallback = callback;
                    }
                    mConnectivityManager.requestNetwork(request, this);
                    mLastRequestedTransport = type;
                    return NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED;
                }

                Log.e("not a valid network request");
                return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
            } else {
                Log.e(TAG, "failed to get","connectivity","service");
                return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
    }
}
