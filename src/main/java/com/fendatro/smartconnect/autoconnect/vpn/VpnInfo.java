package com.fendatro.smartconnect.autoconnect.vpn;

/**
 * The VPN a VPN action is about, named by its server host.
 */
public class VpnInfo {

    private final String host;

    public VpnInfo(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
