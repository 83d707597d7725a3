/*
 * Keeps a lock-guarded list of OMNetwork groups, each matched by SSID, and answers queries about
 * the WiFiNetwork access points stored under them. Every read and write of the list happens inside
 * synchronized blocks on one private lock object. Java monitors are reentrant, so getWifiNetworks
 * and getWiFiNetwork can call getOMNetwork while already holding that lock. SSID lookups go
 * through getOMNetwork and then getWifiNetworks, which hands back a copied list so callers can
 * iterate without the lock; the copy still refers to the same WiFiNetwork objects.
 */
package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * class which maintains a list of OMNetworks. It enforces that these objects
 * should always be accessed by a mutually exclusive lock.
 */
public class OMNetworkCollection
{
    private ArrayList<OMNetwork> mAllOMNetworks;
    /**
     * Sole monitor guarding mAllOMNetworks; any new access to the list must synchronize on it.
     */
    private final Object mCollectionLock = new Object();

    OMNetworkCollection()
    {
        mAllOMNetworks = new ArrayList<OMNetwork>();
    }

    void add(OMNetwork omNetwork)
    {
        synchronized (mCollectionLock) {
            mAllOMNetworks.add(omNetwork);
        }
    }

    void add(ArrayList<OMNetwork> omNetworks)
    {
        synchronized (mCollectionLock) {
            mAllOMNetworks.addAll(omNetworks);
        }
    }

    /**
     * Each WiFiNetwork is attached to the first group whose SSID equals its own. Networks with no
     * matching group are dropped, and when several groups share an SSID only the first one
     * receives them.
     */
    void addWiFiNetworks(List<WiFiNetwork> wiFiNetworks)
    {
        synchronized (mCollectionLock) {
            for (WiFiNetwork n : wiFiNetworks) {
                for (OMNetwork o : mAllOMNetworks) {
                    if (o.mSsid.compareTo(n.mSsid) == 0) {
                        o.addWifiNetwork(n);
                        break;
                    }
                }
            }
        }
    }

    void clear()
    {
        synchronized (mCollectionLock) {
            mAllOMNetworks.clear();
        }
    }

    /**
     * Keeps only the group for the given network's SSID, or nothing when wn is null or unmatched.
     * The lookup takes the lock separately before the clear, so a group added between the two
     * steps is removed too.
     */
    void clearExcept(WiFiNetwork wn)
    {
        OMNetwork omn = null;
        if (wn != null) {
            omn = getOMNetwork(wn.getSSID());
        }
        synchronized (mCollectionLock) {
            mAllOMNetworks.clear();
            if (omn != null) {
                mAllOMNetworks.add(omn);
            }
        }
    }

    /**
     * Returns a snapshot copy, so later changes to the collection do not show through it.
     */
    public ArrayList<OMNetwork> getAllOMNetworks()
    {
        synchronized (mCollectionLock) {
            ArrayList<OMNetwork> networks = new ArrayList<OMNetwork>();
            networks.addAll(mAllOMNetworks);
            return networks;
        }
    }

    public List<String> getAssociatedBSSIDs(String ssid)
    {
        List<String> bssids = new ArrayList<String>();
        List<WiFiNetwork> wiFiNetworks = getWifiNetworks(ssid);

        if (wiFiNetworks != null) {
            ListIterator<WiFiNetwork> iter = wiFiNetworks.listIterator();
            while (iter.hasNext()) {
                bssids.add(iter.next().mBssid);
            }
        }
        return bssids;
    }

    /**
     * Returns -1 when the SSID has no group, the group has no network list, or no access point
     * carries that BSSID. For example, an unknown SSID gives -1.
     */
    public double getFrequencyValue(String ssid, String bssid)
    {
        List<WiFiNetwork> wiFiNetworks = getWifiNetworks(ssid);
        if (wiFiNetworks != null) {
            for (WiFiNetwork mc : wiFiNetworks) {
                if (mc.getBSSID() != null && mc.getBSSID().equals(bssid)) {
                    return mc.getFrequency();
                }
            }
        }
        return -1;
    }

    /**
     * A null ssid throws NullPointerException at compareTo; when nothing matches, the result is
     * null.
     */
    public OMNetwork getOMNetwork(String ssid)
    {
        synchronized (mCollectionLock) {
            for (OMNetwork n : mAllOMNetworks) {
                if (ssid.compareTo(n.mSsid) == 0) {
                    return n;
                }
            }
            return null;
        }
    }

    public WiFiNetwork getWiFiNetwork(String ssid, String bssid)
    {
        synchronized (mCollectionLock) {
            List<WiFiNetwork> wiFiNetworks = getWifiNetworks(ssid);
            if (wiFiNetworks != null) {
                for (WiFiNetwork mc : wiFiNetworks) {
                    if (mc.getBSSID() != null && mc.getBSSID().equals(bssid)) {
                        return mc;
                    }
                }
            }
            return null;
        }
    }

    public List<WiFiNetwork> getWifiNetworks(String ssid)
    {
        synchronized (mCollectionLock) {
            OMNetwork n = getOMNetwork(ssid);
            if (n == null) {
                return null;
            }
            List<WiFiNetwork> wiFiNetworks = n.getWifiNetworks();
            return wiFiNetworks == null ? null : new ArrayList<WiFiNetwork>(wiFiNetworks);
        }
    }

    /**
     * True as soon as any access point under the SSID reports a known status; false for an unknown
     * SSID or an empty list.
     */
    public boolean isThemisRankingStatusKnown(String ssid)
    {
        List<WiFiNetwork> wiFiNetworks = getWifiNetworks(ssid);
        if (wiFiNetworks != null) {
            ListIterator<WiFiNetwork> iter = wiFiNetworks.listIterator();
            while (iter.hasNext()) {
                if (iter.next().isThemisStatusKnown()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Looks up the group whose SSID equals the given string and sets the rank on every access
     * point under it. Because the copied list holds the same objects, the stored networks change.
     */
    public void setThemisRankingStatus(String bssid, int rank)
    {
        List<WiFiNetwork> wiFiNetworks = getWifiNetworks(bssid);
        if (wiFiNetworks != null) {
            ListIterator<WiFiNetwork> iter = wiFiNetworks.listIterator();
            while (iter.hasNext()) {
                WiFiNetwork curr = iter.next();
                curr.setThemisRankingStatus(rank);
            }
        }
    }
}
