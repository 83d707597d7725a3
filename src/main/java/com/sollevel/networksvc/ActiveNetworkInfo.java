/*
 * Holds the currently active Wi-Fi network together with the connection mode, status, status code
 * and extras from the latest update. update reuses the previous network object when one is given
 * and copies the new values into it, so other holders of that object see the change. resetNetwork
 * swaps in a new object directly.
 */
package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

public final class ActiveNetworkInfo {

    private WiFiNetwork mNetwork;
    private EnumConnectionMode mConnectionMode;
    private EnumConnectionStatus mConStatus;
    private int mStatusCode;
    private Object mExtras;

    /**
     * With no previous network, the new one becomes the active object and is copied onto itself. A
     * null new network leaves the current one unchanged.
     */
    private void updateActiveNetwork(WiFiNetwork previousNetwork, WiFiNetwork newNetwork, EnumConnectionStatus conStatus) {
        if (newNetwork != null) {
            mNetwork = previousNetwork == null ? newNetwork : previousNetwork;
            mNetwork.copy(newNetwork);
        }
    }

    public EnumConnectionStatus getConStatus() {
        return mConStatus;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public Object getExtras() {
        return mExtras;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("ActiveNetwork: ").append(mNetwork != null ? mNetwork.mSsid : "null").append(",")
                                 .append(" ConnectionMode: ").append(mConnectionMode.toString()).append(",")
                                 .append(String.format(" StatusCode: %d", mStatusCode)).toString();
    }

    void resetNetwork(WiFiNetwork newNetwork) {
        mNetwork = newNetwork;
    }

    void update(EnumConnectionMode connectionMode, WiFiNetwork oldNetwork, WiFiNetwork newNetwork,
                EnumConnectionStatus conStatus, int statusCode, Object extras) {

        // The status fields are replaced even when newNetwork is null.
        updateActiveNetwork(oldNetwork, newNetwork, conStatus);
        this.mConStatus = conStatus;
        this.mConnectionMode = connectionMode;
        this.mStatusCode = statusCode;
        this.mExtras = extras;
    }
}
