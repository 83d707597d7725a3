package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Payload describing the walled garden state of a network.
 */
public class WalledGardenPayload extends ConnectivityPayload {
    /**
     * No constructor sets this; it stays null until setAmIOnEntries is called.
     */
    private List<AmIOnEntry> mAmIOnEntries; 

    /* flag indicating if connectivity is lost from inside walledgarden state */
    private boolean mConnectivityLost;

    /* Indicate that the login attempt has failed */
    private boolean mIsLoginFailed;

    /* Set if the user is behind a captive portal */
    private boolean mIsBehindCaptivePortal;

    /**
     * Constructor
     * @param connMode WiFi connection mode
     * @param wiFiNetwork the WiFi network
     */
    public WalledGardenPayload(EnumConnectionMode connMode, BaseNetwork wiFiNetwork) {
        // Each constructor sets at most one flag from its arguments and clears the others. Only
        // the captive-portal flag can change after construction.
        super(connMode, wiFiNetwork);
        mConnectivityLost = false;
        mIsLoginFailed = false;
        mIsBehindCaptivePortal = false;
    }

    public WalledGardenPayload(EnumConnectionMode connMode, BaseNetwork wiFiNetwork, boolean isLoginfailed) {
        super(connMode, wiFiNetwork);
        mIsLoginFailed = isLoginfailed;
        mConnectivityLost = false;
        mIsBehindCaptivePortal = false;
    }

    /**
     * The boolean comes first here and last in the login-failed overload. Its position alone
     * decides which flag it sets.
     */
    public WalledGardenPayload(boolean connectivityLost, EnumConnectionMode connMode,
                               BaseNetwork network) {
        super(connMode, network);
        mConnectivityLost = connectivityLost;
        mIsLoginFailed = false;
        mIsBehindCaptivePortal = false;
    }

    public List<AmIOnEntry> getAmIOnEntries() {
        return mAmIOnEntries;
    }

    public boolean internetConnectivityLost() {
        return mConnectivityLost;
    }

    public boolean isBehindCaptivePortal() {
        return mIsBehindCaptivePortal;
    }

    public boolean isLoginFailed() {
        return mIsLoginFailed;
    }

    public void setAmIOnEntries(List<AmIOnEntry> entries) {
        mAmIOnEntries = entries;
    }

    public void setBehindCaptivePortal(boolean b) {
        mIsBehindCaptivePortal = b;
    }
}
