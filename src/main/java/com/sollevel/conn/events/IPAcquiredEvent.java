/*
 * Event that carries the connection mode, the network, the acquired IP address string and the DHCP
 * details in an IPAcquiredPayload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The network gave the device an IP address.
 */
public class IPAcquiredEvent extends ConnectivityEvent {
    public IPAcquiredEvent(EnumConnectionMode connectionMode, WiFiNetwork network, String ipAddress, OMDhcpInfo dhcpInfo) {
        super("IPAcquiredEvent");
        // The address and DHCP info go into the payload as given, with no check here.
        mPayload = new IPAcquiredPayload(connectionMode, network, ipAddress, dhcpInfo);
    }
}
