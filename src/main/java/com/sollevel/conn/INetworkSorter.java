package com.sollevel.conn;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.List;

/**
 * Orders networks and completes them (e.g. with credentials) from what the implementer knows of
 * the current scan.
 */
public interface INetworkSorter
{
    WiFiNetwork getNetwork(WiFiNetwork network);

    List<WiFiNetwork> getSortedNetworks(List<WiFiNetwork> coldNetworks);
}
