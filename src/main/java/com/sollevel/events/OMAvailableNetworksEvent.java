/*
 * Carries a collection of networks together with the reason it is being reported, given as one of
 * four update types. Both values are fixed at construction.
 */
package com.sollevel.events;

import com.sollevel.networksvc.NetworkCollection;

/**
 * Carries the networks known to the network service, and why they are reported.
 */
public class OMAvailableNetworksEvent extends OMEvent {

    /**
     * Names what prompted the report, such as a completed scan or a change in connection status.
     */
    public enum EnumUpdateType {
        ProvisionCompleted,
        ScanCompleted,
        AssessmentUpdate,
        ConnectionStatusUpdate
    }

    private final NetworkCollection mNetworkList;
    private final EnumUpdateType mUpdateType;

    public OMAvailableNetworksEvent(NetworkCollection networkList, EnumUpdateType updateType) {
        mNetworkList = networkList;
        mUpdateType = updateType;
    }

    public NetworkCollection getNetworkList() {
        return mNetworkList;
    }

    public EnumUpdateType getUpdateType() {
        return mUpdateType;
    }
}
