/*
 * Receives the network granted once a transport request becomes available.
 */
package com.sollevel.net.transport;

import android.net.Network;

/**
 * NetworkTransport callback interface
 */

public interface INetworkTransportCallback {
    void OnNetworkAvailable(Network network);
}
