package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The network got an IP address: the address and the DHCP information that came with it.
 */
public class IPAcquiredPayload extends ConnectivityPayload {
    private final String mIpAddress;
    private final OMDhcpInfo mDhcpInfo;

    public IPAcquiredPayload(EnumConnectionMode connectionMode, WiFiNetwork network, String ipAddress, OMDhcpInfo dhcpInfo) {
        super(connectionMode, network);
        mIpAddress = ipAddress;
        mDhcpInfo = dhcpInfo;
    }

    public String getClientIP() {
        return mIpAddress;
    }

    public OMDhcpInfo getDhcp() {
        return mDhcpInfo;
    }
}
