/*
 * Wraps one scanned Wi-Fi network for the list; ConnectionManager creates these from filtered
 * scans and unwraps them to connect.
 */
package app.wifi.connection;

import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;

public class NetworkHolder {

    private WifiNetworkInfo network;

    public NetworkHolder(WifiNetworkInfo network) {
        this.network = network;
    }

    public WifiNetworkInfo getNetwork() {
        return network;
    }

}
