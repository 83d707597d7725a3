/*
 * Tracks one requested Android transport network, Wi-Fi or cellular, through ConnectivityManager
 * callbacks. requestNetwork registers this object as the callback for an INTERNET-capable request
 * on that transport. onAvailable then binds the whole process to the delivered network and
 * broadcasts an availability event, and onCapabilitiesChanged broadcasts an internet-validated
 * event once the system marks that network validated. onLost broadcasts a loss event, unregisters
 * the callback and clears the cached state. mLastRequestedTransport doubles as the registration
 * flag: NONE means no callback is registered, so releaseNetwork does nothing until another request
 * is made.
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
import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.Log;

@SuppressLint("NewApi")
public class NetworkTransportManager_API23 extends ConnectivityManager.NetworkCallback implements NetworkTransportHelper.INetworkTransportManager {
    private static String TAG = "OM.NetworkTransportManager_API23";

    private ConnectivityManager mConnectivityManager;
    /**
     * NONE whenever this callback is not registered; it is set only after a request has been
     * handed to ConnectivityManager.
     */
    private EnumTransportNetwork mLastRequestedTransport = EnumTransportNetwork.NONE;
    private ActiveTransportNetwork mActiveTransport;
    private NetworkCapabilities mNetworkCapabilities;
    private Network mTransportNetwork; // last available transport network
    /**
     * onAvailable sets this to true and then overwrites it with the result of binding the process,
     * so it tells whether traffic is routed to the network, not just whether one arrived.
     */
    private Boolean mIsNetworkAvailable = false;

    NetworkTransportManager_API23(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
        mTransportNetwork = null;
    }

    private boolean bindProcessToNetwork(Network network) {
        // Binding routes the process's default traffic over this network; passing null, as onLost
        // does, removes the binding.
        mIsNetworkAvailable = mConnectivityManager.bindProcessToNetwork(network);
        Log.i(TAG, "bindProcessToNetwork = ", mIsNetworkAvailable);
        return mIsNetworkAvailable;
    }

    /**
     * WIFI maps to TRANSPORT_WIFI and CELLULAR to TRANSPORT_CELLULAR; any other value, such as
     * NONE, is logged and falls back to TRANSPORT_CELLULAR.
     */
    private int getTransportMedia(EnumTransportNetwork network) {
        switch(network) {
            case TRANSPORT_NETWORK_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;
            case TRANSPORT_NETWORK_CELLULAR:
                return NetworkCapabilities.TRANSPORT_CELLULAR;
            default:
                Log.e(TAG, "unsupported type:", network);
                return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
    }

    /**
     * Reports whether the current active transport network has internet connectivity.
     * @param hasInternet whether internet connectivity was observed on the network
     * @return false if the connectivity service is not available, otherwise true
     */
    @Override
    public boolean evaluate(boolean hasInternet) {
        Log.d(TAG, "evaluateNetwork");
        boolean isSuccess = true;
        // Returns true even when there is no active transport and nothing is reported; false only
        // when no ConnectivityManager was supplied.
        if (mConnectivityManager != null) {
            if (mActiveTransport != null) {
                Network network = mActiveTransport.getNetwork();
                Log.i(TAG, String.format("reportNetworkConnectivity on network %d as %b",
                        network.hashCode(),
                        hasInternet));
                // Feeds the app's own connectivity observation back to the system for the network
                // from the last onAvailable.
                mConnectivityManager.reportNetworkConnectivity(network, hasInternet);
            } else {
                Log.e(TAG, "no active transport network");
            }
        } else {
            isSuccess = false;
            Log.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }
        return isSuccess;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return mNetworkCapabilities;
    }

    @Override
    public Network getTransportNetwork() {
        return mTransportNetwork;
    }

    @Override
    public void onAvailable(Network network) {
        if (network != null) {
            Log.i(TAG, "onAvailable,", "Network:", network.toString());
            super.onAvailable(network);
            mActiveTransport = new ActiveTransportNetwork(network);
            mTransportNetwork = network;
            mIsNetworkAvailable = true;
            // The flag set above is replaced by the bind result, so a failed bind leaves the
            // network marked unavailable while the availability event is still broadcast.
            bindProcessToNetwork(network);
            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(mActiveTransport));
        } else {
            Log.e(TAG, "invalid active transport network");
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Cached before the network check below, so getNetworkCapabilities returns whatever
        // network this callback reported last.
        mNetworkCapabilities = networkCapabilities;

        /**
         * Whether there is internet connectivity has changed
         */
        if (mTransportNetwork.equals(network)) {
            if (mNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                // Fires on every capability change while VALIDATED is present, so listeners may
                // get it more than once per network; the event carries the requested transport
                // type, not the Network.
                EventCenter.getInstance().broadcast(new OMInternetValidatedEvent(mLastRequestedTransport));
            }
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Log.v(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:", linkProperties.toString());
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        Log.i(TAG, "onLosing,", "Network:", network.toString(), "maxMsToLive:", maxMsToLive);
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        if (network != null) {
            Log.i(TAG, "onLost,", "Network:", network.toString());
            super.onLost(network);
            // Broadcast before the state is cleared, and it wraps the lost network in a new object
            // instead of reusing mActiveTransport.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new ActiveTransportNetwork(network)));
            // Unregistering here means no more callbacks arrive after a loss; a new requestNetwork
            // call is needed to get another network.
            releaseNetwork();
            mIsNetworkAvailable = false;
            mTransportNetwork = null;
            mNetworkCapabilities = null;
            mConnectivityManager.bindProcessToNetwork(null);
            mActiveTransport = null;
        } else {
            Log.e(TAG, "invalid active transport network");
        }
    }

    /**
     *
     * Unregister from network callbacks.
     * @return true for success, otherwise false
     */
    @Override
    public boolean releaseNetwork() {
        Log.d(TAG, "releaseNetwork");
        boolean isValid = true;
        if (mConnectivityManager != null) {
            // Skipped when nothing was requested, so repeated calls are harmless.
            if (mLastRequestedTransport != EnumTransportNetwork.NONE) {
                mConnectivityManager.unregisterNetworkCallback(this);
                mLastRequestedTransport = EnumTransportNetwork.NONE;
                mTransportNetwork = null;
            }
        } else {
            isValid = false;
            Log.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }
        return isValid;
    }


    /**
     *
     * Request a new Network with a NetworkCapabilities of INTERNET and the given transport.
     * @param transport (Cellular or WiFi).
     * @return AVAILABLE if already available, REQUESTED if requested, otherwise NOT_REQUESTED
     */
    @Override
    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transport) {
        // The same transport is already bound, so no new request is made. A different transport,
        // or no bound network, falls through to a fresh request.
        if ((mIsNetworkAvailable) && (mLastRequestedTransport == transport)) {
            return NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE;
        }

        try {
            if (mConnectivityManager != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                int transportMedia = getTransportMedia(transport);
                builder.addTransportType(transportMedia);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                NetworkRequest request = builder.build();
                if (request != null) {
                    Log.i(TAG, "requestNetwork:", transport);
                    // The same callback object is reused, so its previous registration is dropped
                    // before it is registered again.
                    releaseNetwork();
                    mConnectivityManager.requestNetwork(request, this);
                    // Set only after requestNetwork returns; if that call throws, the catch
                    // returns NOT_REQUESTED and the transport stays NONE from releaseNetwork.
                    mLastRequestedTransport = transport;
                    return NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED;
                } else {
                    Log.e("not a valid network request");
                }
            } else {
                Log.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;

    }


}
