/*
 * Declares the Wi-Fi connection operations: reading the active network, connection status and a
 * network snapshot, starting a scan, connecting, disconnecting, updating a network key and
 * switching auto-connect on or off. Each listener kind has a register and a remove method, and the
 * listener types are nested in SmcConnectionManager. Only network listing, connect, disconnect and
 * the connection-listener pair declare SMCException.
 */
package com.fendatro.smartconnect.autoconnect;

import com.fendatro.smartconnect.SMCException;

public interface ConnectionManager {

    ActiveNetwork getActiveNetwork();

    ConnectionStatus getConnectionState();

    NetworkSnapshot getNetworks() throws SMCException;

    void startScanForNetworks();

    /**
     * Returns a boolean outcome, while failures can also surface as SMCException.
     */
    boolean connect(WifiNetworkInfo networkInfo) throws SMCException;

    boolean disconnect(WifiNetworkInfo networkInfo) throws SMCException;

    boolean updateNetworkKey(WifiNetworkInfo networkInfo);

    /**
     * The flag chooses between enabling and disabling, so one method covers both directions.
     */
    boolean enableAutoConnect(boolean enable);

    /**
     * Connection, status, networks, signal-level and Wi-Fi-state listeners each have a remove
     * method.
     */
    void registerConnectionListener(SmcConnectionManager.ConnectionListener listener) throws SMCException;

    void unregisterConnectionListener(SmcConnectionManager.ConnectionListener listener) throws SMCException;

    void registerConnectionStatusListener(SmcConnectionManager.ConnectionStatusListener listener);

    void removeConnectionStatusListener(SmcConnectionManager.ConnectionStatusListener listener);

    void registerNetworksListener(SmcConnectionManager.NetworksListener listener);

    void removeNetworksListener(SmcConnectionManager.NetworksListener listener);

    void registerSignalLevelListener(SmcConnectionManager.SignalLevelListener listener);

    void removeSignalLevelListener(SmcConnectionManager.SignalLevelListener listener);

    void registerWifiStateListener(SmcConnectionManager.WifiStateListener listener);

    void removeWifiStateListener(SmcConnectionManager.WifiStateListener listener);

}
