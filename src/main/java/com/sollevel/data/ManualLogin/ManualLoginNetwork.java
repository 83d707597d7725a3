package com.sollevel.data.ManualLogin;

/**
 * Plain holder of an SSID and a MAC. The constructor and setters store whatever they are given,
 * null included.
 */
public class ManualLoginNetwork
{
    public ManualLoginNetwork(String ssid, String mac)
    {
        mSsid = ssid;
        mMac   = mac;        
    }
    
    /**
     * @return the mac
     */
    public String getMac()
    {
        return mMac;
    }

    /**
     * @return the ssid
     */
    public String getSsid()
    {
        return mSsid;
    }

    /**
     * @param mac the mac to set
     */
    public void setMac(String mac)
    {
        mMac = mac;
    }

    /**
     * @param ssid the ssid to set
     */
    public void setSsid(String ssid)
    {
        mSsid = ssid;
    }
    
    private String mSsid;
    private String mMac;
}
