/*
 * Plain mutable holder for an SSID and BSSID pair; both stay null until their setters are called.
 */
package com.sollevel.auth.fhis.data;

/**
 * Encapsulation of Fhis Login ssid and bssid
 */

public final class FhisLoginData
{
    private String mSsid;
    private String mBssid;

    public String getBssid()
    {
        return mBssid;
    }

    public String getSsid()
    {
        return mSsid;
    }

    public void setBssid(String bssid)
    {
        mBssid = bssid;
    }

    public void setSsid(String ssid)
    {
        mSsid = ssid;
    }
}
