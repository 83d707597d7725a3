package com.fendatro.smartconnect.autoconnect;

/**
 * A network the device can be connected through: "wifi" ({@link WifiNetworkInfo}) or "mobile"
 * ({@link CellularNetwork}).
 */
public abstract class ActiveNetwork {

    private final String networkType;

    ActiveNetwork(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkType() {
        return networkType;
    }

    @Override
    public abstract ActiveNetwork clone();
}
