/*
 * Keeps a lock-guarded list of Wi-Fi networks that can be filled, cleared, searched by SSID and
 * security, or cut down to one kept entry.
 */
package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;

public final class FilteredNetworkCollection {

    private ArrayList<WiFiNetwork> mUniqueNetworks;
    private final Object mCollectionLock = new Object();

    FilteredNetworkCollection() {
        mUniqueNetworks = new ArrayList<>();

    }

    void add(WiFiNetwork network) {
        synchronized (mCollectionLock) {
            mUniqueNetworks.add(network);
        }
    }

    void add(ArrayList<WiFiNetwork> networks) {
        synchronized (mCollectionLock) {
            mUniqueNetworks.addAll(networks);
        }
    }

    void clear() {
        synchronized (mCollectionLock) {
            mUniqueNetworks.clear();
        }
    }

    /**
     * The match is looked up before taking the lock because getNetwork takes it itself. The stored
     * instance is kept, not the argument, and an argument with no match leaves the list empty.
     */
    public void clearExcept(WiFiNetwork active) {
        WiFiNetwork saved = active == null ? null : getNetwork(active.getSSID(), active.mSecurity);
        synchronized (mCollectionLock) {
            mUniqueNetworks.clear();
            if (saved != null) {
                mUniqueNetworks.add(saved);
            }
        }
    }

    public ArrayList<WiFiNetwork> getAllFilteredNetwork() {
        // Returns the backing list itself without copying, so callers see later changes.
        return mUniqueNetworks;
    }

    public WiFiNetwork getNetwork(String ssid, String security) {
        synchronized(mCollectionLock) {
            for (WiFiNetwork network : mUniqueNetworks) {
                String existingSSID = network.mSsid;
                String existingSecurity = network.mSecurity;
                // Both comparisons are exact and case-sensitive; when duplicates were added, the
                // first match wins.
                if (ssid.compareTo(existingSSID) == 0 &&
                        security.compareTo(existingSecurity) == 0)
                    return network;
            }
        }
        return null;
    }
}
