package com.sollevel.conn.wlan;

/**
 * The DHCP lease of the Wi-Fi link, with the addresses as dotted strings. The platform's
 * DhcpInfo holds them as ints in network byte order (the first octet in the lowest byte).
 */
public class OMDhcpInfo
{
    private final String mDns1;
    private final String mDns2;
    private final String mGateway;
    private final String mIpAddress;
    private final int mLeaseDuration;
    private final String mServerAddress;

    public OMDhcpInfo(int dns1, int dns2, int gateway, int ipAddress, int leaseDuration, int serverAddress)
    {
        mDns1 = toAddress(dns1);
        mDns2 = toAddress(dns2);
        mGateway = toAddress(gateway);
        mIpAddress = toAddress(ipAddress);
        mLeaseDuration = leaseDuration;
        mServerAddress = toAddress(serverAddress);
    }

    private static String toAddress(int addr)
    {
        return String.format("%d.%d.%d.%d", addr & 0xff, (addr >> 8) & 0xff, (addr >> 16) & 0xff, (addr >> 24) & 0xff);
    }

    public String getDns1()
    {
        return mDns1;
    }

    public String getDns2()
    {
        return mDns2;
    }

    public String getGateway()
    {
        return mGateway;
    }

    public String getIpAddress()
    {
        return mIpAddress;
    }

    public int getLeaseDuration()
    {
        return mLeaseDuration;
    }

    public String getServerAddress()
    {
        return mServerAddress;
    }
}
