/*
 * Groups Wi-Fi network entries that share one SSID, keyed by BSSID, along with an active BSSID
 * that is set separately.
 */
package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OMNetwork {
    private String mActiveBSSID;
    private HashMap<String, WiFiNetwork> mWifiNetworks = new HashMap<String, WiFiNetwork>();
    public String mSsid;

    public OMNetwork(WiFiNetwork net) {
        this.mSsid = net.mSsid;
        addWifiNetwork(net);
    }

    public synchronized void addWifiNetwork(WiFiNetwork net) {
        // An entry with an existing BSSID replaces the earlier one. The SSID comes only from the
        // network passed to the constructor.
        mWifiNetworks.put(net.mBssid, net);
    }

    public String getActiveBSSID() {
        return mActiveBSSID;
    }

    public WiFiNetwork getWifiNetwork(String bssid) {
        return mWifiNetworks.get(bssid);
    }

    public synchronized List<WiFiNetwork> getWifiNetworks() {
        // Returns a fresh list, so callers may change it freely; its order follows HashMap
        // iteration and is unspecified.
        List<WiFiNetwork> nets = new ArrayList<WiFiNetwork>();
        for (Map.Entry<String, WiFiNetwork> entry : mWifiNetworks.entrySet()) {
            nets.add(entry.getValue());
        }
        return nets;
    }

    public void setActiveBSSID(String bssid) {
        mActiveBSSID = bssid;
    }
}
