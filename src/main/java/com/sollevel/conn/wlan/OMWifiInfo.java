package com.sollevel.conn.wlan;

import com.sollevel.util.StringUtil;

public class OMWifiInfo {

    private String mSsid;                   // The SSID of an access point.
    private String mBssid;                  // BSSID of AP in xx:xx:xx:xx:xx:xx form.
    public boolean mIsHiddenSsid;           // Is SSID hidden

    private int mIpAddress;                 // The IP address in integer format.
    private int mLinkSpeed;                 // Link speed in Mbps.
    private String mMacAddress;             // The device MAC address as a string.
    private int mNetworkId;                 // The id of a configured ESS.
    private int mRssi;                      // Signal strength in dBm.
    private String mFriendlyName;          // Network provider friendly name
    private String mPasspointFqdn;         // Passpoint unique identifier
    private int mFrequency;

    public OMWifiInfo(String ssid, String bssid, boolean isHiddenSsid, int ipAddress, int linkSpeed,
                      String macAddress, int networkID, int rssi, int frequency,
                      String friendlyName, String fqdn) {
        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mIsHiddenSsid = isHiddenSsid;
        this.mIpAddress = ipAddress;
        this.mLinkSpeed = linkSpeed;
        this.mMacAddress = macAddress;
        this.mNetworkId = networkID;
        this.mRssi = rssi;
        this.mFrequency = frequency;
        this.mFriendlyName = friendlyName;
        this.mPasspointFqdn = fqdn;
    }
    
    /**
     * This function removes the leading and ending quotes from the SSID of
     * an AP, e.g. "MyNetwork" becomes MyNetwork.
     * 
     * @param ssid The SSID string to remove quotes from.
     * 
     * @return The SSID string without the quotes or blank string.
     */
    private String stripSsidQuotes(String ssid) {
        // A null or empty SSID gives "".
        if (StringUtil.isNullOrEmpty(ssid))
            return "";
        
        // The length must be above 2, so "\"Cafe\"" becomes Cafe, while a bare pair of quotes is
        // returned unchanged.
        if (ssid.length() > 2 && ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"') {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getBssid() {
        return this.mBssid;
    }

    public int getFrequency() {
        return this.mFrequency;
    }

    public String getFriendlyName() {
        return this.mFriendlyName;
    }

    public boolean getHiddenSsid() {
        return this.mIsHiddenSsid;
    }

    /**
     * Stored as an int and converted to text on each call.
     */
    public String getIpAddress() {
        return StringUtil.ipAddressToString(mIpAddress);
    }

    public int getLinkSpeed() {
        return this.mLinkSpeed;
    }

    public String getMacAddress() {
        return this.mMacAddress;
    }

    public String getPasspointFqdn() { return this.mPasspointFqdn; }

    public int getRssi() {
        return this.mRssi;
    }

    /**
     * The raw value is kept, and the quotes are stripped only on read.
     */
    public String getSSID() {
        return stripSsidQuotes(mSsid);
    }
    
}
