package com.sollevel.conn.extras;

/**
 * Extra data of a connection event about the association: whether the network showed captive
 * portal capabilities, whether internet access was lost while connected and whether the device
 * was in power-save (doze) mode.
 */
public class AssociationExtras {
    private boolean mCaptivePortalCapability;
    private boolean mInternetConnectivityLost;
    private boolean mPowerSaveMode;

    public boolean hasCaptivePortalCapability() {
        return mCaptivePortalCapability;
    }

    public void setCaptivePortalCapability(boolean capability) {
        mCaptivePortalCapability = capability;
    }

    public boolean isInternetConnectivityLost() {
        return mInternetConnectivityLost;
    }

    public void setInternetConnectivityLost(boolean lost) {
        mInternetConnectivityLost = lost;
    }

    public boolean isPowerSaveMode() {
        return mPowerSaveMode;
    }

    public void setPowerSaveMode(boolean powerSaveMode) {
        mPowerSaveMode = powerSaveMode;
    }
}
