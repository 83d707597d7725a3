package com.sollevel.networksvc;

import android.os.Build;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the scanned WiFi networks, the active network info and the single MDS network.
 */
public final class NetworkCollection {

    private ArrayList<WiFiNetwork> mUniqueNetworks;
    private ActiveNetworkInfo mActiveNetworkInfo;
    private MdsNetwork mMdsNetwork;
    /**
     * Static, so every collection and all its clones synchronize on the same lock.
     */
    private final static Object mCollectionLock = new Object();

    private static final String TAG = "OM.NetworkCollection";

    NetworkCollection() {
        mUniqueNetworks = new ArrayList<WiFiNetwork>();
    }

    private String getNetworkInfo(WiFiNetwork net) {
        StringBuilder sb = new StringBuilder();
        boolean supportsAuth = net.supportsAuthentication();
        sb.append(String.format("%s<%s", net.mSsid, net.mBssid));
        // A network without authentication support and with DISCONNECTED status prints as, for
        // example, "Cafe<00:11:22:33:44:55-o>".
        sb.append(supportsAuth ? String.format("-i(acc=%s, ocn=%d)>", net.getAccessType(), net.getThemisDerivedConfidence()) : "-o>");
        // Append the connection status unless the network is disconnected
        if (net.getConnectionStatus() != EnumConnectionStatus.DISCONNECTED) {
            sb.append(String.format("(%s)", net.getConnectionStatus()));
        }

        return sb.toString();
    }

    void add(MdsNetwork net) {
        // A MdsNetwork object only stores one SIM operator per device so the
        // only SIM will be replaced
        mMdsNetwork = net;
    }

    void add(WiFiNetwork net) {
        synchronized (mCollectionLock) {
            mUniqueNetworks.add(net);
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

    void clearExcept(WiFiNetwork active) {
        // Matched by SSID only, and the lookup runs before this method takes the lock; the first
        // entry with that SSID is kept.
        WiFiNetwork savedHotNetwork = active == null ? null : getNetwork(active.getSSID());
        synchronized (mCollectionLock) {
            mUniqueNetworks.clear();
            if (savedHotNetwork != null) {
                mUniqueNetworks.add(savedHotNetwork);
            }
        }
    }

    /**
     * Return a clone of current object with a copy of the unique Networks
     * @return the cloned collection
     */
    @Override
    public NetworkCollection clone() {
        synchronized (mCollectionLock) {
            NetworkCollection clone = new NetworkCollection();
            // Shallow: the clone shares the WiFiNetwork objects, the active info and the MDS
            // network with this collection.
            clone.mUniqueNetworks.addAll(mUniqueNetworks);
            clone.mActiveNetworkInfo = mActiveNetworkInfo;
            clone.mMdsNetwork = mMdsNetwork;
            return clone;
        }
    }

    /**
     *
     * @return a copy of the NetworkCollection whose networks have their access points cleared
     */
    NetworkCollection cloneWithoutBssidInfo() {
        synchronized (mCollectionLock) {
            NetworkCollection clone = new NetworkCollection();
            for (WiFiNetwork net: mUniqueNetworks) {
                // Clears access points on the shared objects, so this collection's own networks
                // lose them too.
                net.clearAccessPoints();
                clone.mUniqueNetworks.add(net);
            }
            clone.mActiveNetworkInfo = mActiveNetworkInfo;
            clone.mMdsNetwork = mMdsNetwork;
            return clone;
        }
    }
    /**
     * Get WiFiNetwork which include savedAccessPoints for scan results with specified BSSID
     *
     * @return WiFiNetwork objects, null if BSSID not found
     */
    public WiFiNetwork findNetwork(String bssid) {
        synchronized (mCollectionLock) {
            for (WiFiNetwork network : mUniqueNetworks) {
                String existingBSSID = network.mStrippedBssid;
                // Case-insensitive match against mStrippedBssid; bssid must not be null.
                if (bssid.compareToIgnoreCase(existingBSSID) == 0)
                    return network;
            }
        }
        return null;
    }

    /**
     * Return hot network
     * @return hot network
     */
    public ActiveNetworkInfo getActiveNetworkInfo() {
        return mActiveNetworkInfo;
    }

    /**
     * Return managed, public and personal WiFi networks, including active network
     * @return list of networks
     */
    public ArrayList<WiFiNetwork> getAllNetworks() {
        synchronized (mCollectionLock) {
            ArrayList<WiFiNetwork> networks = new ArrayList<>();
            networks.addAll(mUniqueNetworks);
            return networks;
        }
    }

    /**
     * Return managed, public and personal WiFi networks without active network
     * @return list of networks
     */
    public ArrayList<WiFiNetwork> getColdNetworks() {
        synchronized(mCollectionLock) {
            ArrayList<WiFiNetwork> coldNetworks = new ArrayList<>();
            coldNetworks.addAll(mUniqueNetworks);
            if (mActiveNetworkInfo != null) {
                // The active network is usually the list's own object, because updateActiveNetwork
                // reuses the entry with the same SSID. If it is absent, nothing is removed.
                int nIndex = mUniqueNetworks.indexOf(mActiveNetworkInfo.getNetwork());
                if (nIndex != -1) {
                    coldNetworks.remove(nIndex);
                }
            }
            return coldNetworks;
        }
    }

    /**
     * Return list of managed networks
     * @param includePreferred If set to true, also returns managed networks that support EAP
     * @return List of managed Object
     */
    public List<WiFiNetwork> getManagedNetworks(boolean includePreferred) {
        synchronized (mCollectionLock) {
            List<WiFiNetwork> result = new ArrayList<WiFiNetwork>();
            for (int i = 0; i < mUniqueNetworks.size(); i++) {
                WiFiNetwork network = mUniqueNetworks.get(i);
                if (network != null) {
                    if (includePreferred) {
                        if (network.isIpassIdentifiedNetwork()) {
                            result.add(network);
                        }
                    } else if (network.isIpassIdentifiedNetwork() && !network.supportsEap()) {
                        result.add(network);
                    }
                }
            }
            return result;
        }
    }


    public MdsNetwork getMdsNetwork() {
        return mMdsNetwork;
    }

    String getMdsNetworkInfo(MdsNetwork net) {
        return String.format("MDS<%s:%s>", net.getSimOperatorName(), net.isRoaming() ? "(ROAMING)" : "(CONNECTED)");
    }

    /**
     * Get WiFiNetwork by SSID, which may includes all BSSID
     *
     * @return WiFiNetwork objects, null if SSID not found
     */
    public WiFiNetwork getNetwork(String ssid) {
        synchronized(mCollectionLock) {
            for (WiFiNetwork network : mUniqueNetworks) {
                String existingSSID = network.mSsid;
                // Returns the first exact, case-sensitive SSID match; ssid must not be null.
                if (ssid.compareTo(existingSSID) == 0)
                    return network;
            }
        }
        return null;
    }

    /**
     * Get WiFiNetwork by SSID & security.
     * @param ssid  SSID name
     * @param security security type
     * @return WiFiNetwork objects, null if SSID not found or
     * access point is exclusive to another operator
     */
    public WiFiNetwork getNetwork(String ssid, String security) {
        synchronized(mCollectionLock) {
            for (WiFiNetwork network : mUniqueNetworks) {
                String existingSSID = network.mSsid;
                String existingSecurity = network.mSecurity;
                // Exclusive entries are skipped even when SSID and security match.
                if (ssid.compareTo(existingSSID) == 0 &&
                        security.compareTo(existingSecurity) == 0 && !network.isExclusive())
                    return network;
            }
        }
        return null;
    }

    /**
     * Get WiFiNetwork by SSID. This is case insensitive
     */
    public WiFiNetwork getNetworkCaseInsensitive(String candSSID) {
        synchronized(mCollectionLock) {
            for (WiFiNetwork network : mUniqueNetworks) {
                String existingSSID = network.mSsid;
                if (candSSID.equalsIgnoreCase(existingSSID))
                    return network;
            }
        }
        return null;
    }


    int getNetworkCount() {
       synchronized(mCollectionLock) {
           return mUniqueNetworks.size();
       }
    }

    /**
    * Return list of personal networks. This includes personal networks marked as preferred
    * @return List of personal WiFiNetwork objects
    */
    public List<WiFiNetwork> getPersonalNetworks() {
        synchronized (mCollectionLock) {
            List<WiFiNetwork> result = new ArrayList<WiFiNetwork>();
            for (int i = 0; i < mUniqueNetworks.size(); i++) {
                WiFiNetwork network = mUniqueNetworks.get(i);
                if (network != null) {
                    if (!network.supportsAuthentication()) {
                        result.add(network);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Return list of networks that are marked as preferred, includes both managed and personal networks
     * @return List of WiFiNetwork objects
     */
    public List<WiFiNetwork> getPreferredNetworks() {
        synchronized (mCollectionLock) {
            List<WiFiNetwork> result = new ArrayList<WiFiNetwork>();
            for (int i = 0; i < mUniqueNetworks.size(); i++) {
                WiFiNetwork network = mUniqueNetworks.get(i);
                if (network != null && network.isPreferred()) {
                    result.add(network);
                }
            }
            return result;
        }
    }

    void removeActiveNetworkInfo() {
        mActiveNetworkInfo = null;
        Log.d(TAG, "removed ActiveNetworkInfo");
    }

    void removeMdsNetwork() {
        if (mMdsNetwork != null) {
            mMdsNetwork = null;
        }
    }

    @Override
    public String toString() {
        StringBuffer netCollInfo = new StringBuffer();

        // Summary
        netCollInfo.append("Networks=");
        netCollInfo.append(getNetworkCount());

        // Hot SSID
        if (mActiveNetworkInfo != null) {
            netCollInfo.append("`Hot=[");
            // The hot network is listed here, and getColdNetworks leaves it out of the cold list.
            netCollInfo.append(getNetworkInfo(mActiveNetworkInfo.getNetwork()));
            netCollInfo.append("] ");
        }

        // Cold SSIDs
        netCollInfo.append(" `Cold=[");
        // The MDS network, when present, is always listed first among the cold ones.
        if (mMdsNetwork != null) {
            netCollInfo.append(getMdsNetworkInfo(mMdsNetwork));
            netCollInfo.append(" ");
        }
        for (WiFiNetwork net : getColdNetworks()) {
            netCollInfo.append(getNetworkInfo(net));
            netCollInfo.append(" ");
        }
        netCollInfo.append("]");

        return netCollInfo.toString();
    }

    void updateActiveNetwork(EnumConnectionMode conMode, WiFiNetwork net, EnumConnectionStatus conStatus, int statusCode, Object extras) {

        if (net == null)
            return;

        // Below API 28 a null/empty SSID is not set as the active network
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (StringUtil.isNullOrEmpty(net.mSsid)) {
                Log.e(TAG, "SSID null/empty not setting Active network");
                return;
            }
        }

        // Save previous active network info even if not present in saved networks
        WiFiNetwork oldNet = null;
        if (mActiveNetworkInfo == null) {
            // get previously saved active network
            mActiveNetworkInfo = new ActiveNetworkInfo();
            // The first activation reuses the stored entry with this SSID, so the list and the
            // active info share one object. Later calls keep whatever object is already active.
            oldNet = getNetwork(net.mSsid);
        } else {
            // get current active network
            oldNet = mActiveNetworkInfo.getNetwork();
        }

        // When oldNet exists, net's values are copied into it, so the shared list entry changes in
        // place.
        mActiveNetworkInfo.update(conMode, oldNet, net, conStatus, statusCode, extras);

        Log.d(TAG, "set Active network success");
    }

    /**
     * finds the existing network (or the active network with the same SSID) and updates it with new values;
     * does nothing if no such network is found
     */
    public void updateNetwork(WiFiNetwork net) {
        synchronized(mCollectionLock) {
            String ssid = net.getSSID();
            // getNetwork takes the same lock again; Java monitors are reentrant, so this does not
            // block.
            WiFiNetwork existingNetwork = getNetwork(ssid);
            if (existingNetwork == null) {
                if (mActiveNetworkInfo == null)
                    return;
                existingNetwork = mActiveNetworkInfo.getNetwork();
                // Falls back to the active network only when its SSID matches exactly.
                if (existingNetwork == null || (ssid.compareTo(existingNetwork.mSsid) != 0))
                    return;
            }
            existingNetwork.copy(net);
        }
    }

    /**
     * update only rssi for active network
     */
    void updateRssiForActiveNetwork(int sigInDbm) {
        if (mActiveNetworkInfo != null) {
            WiFiNetwork activeNet = mActiveNetworkInfo.getNetwork();
            // Writes to the shared object, so a list entry that is the same object sees the new
            // level too.
            activeNet.mSignalLevel = sigInDbm;
        }
    }
}
