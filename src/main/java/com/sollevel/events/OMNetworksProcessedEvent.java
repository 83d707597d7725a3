package com.sollevel.events;

import com.sollevel.networksvc.NetworkCollection;

/**
 * Carries the networks that auto connect has processed, and why it did not connect.
 */
public class OMNetworksProcessedEvent extends OMEvent {

    private final NetworkCollection mNetworkList;
    private final int mNoConnectReason;

    public OMNetworksProcessedEvent(NetworkCollection networkList, int noConnectReason) {
        mNetworkList = networkList;
        mNoConnectReason = noConnectReason;
    }

    public NetworkCollection getNetworkList() {
        return mNetworkList;
    }

    public int getNoConnectReason() {
        return mNoConnectReason;
    }
}
