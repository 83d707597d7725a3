/*
 * Immutable pair of a network SSID and the URL used to log off from it; the no-argument form
 * leaves both null, which toString prints as "null".
 */
package com.sollevel.data;

public class LogoutInfo
{
    private String mSSID;
    private String mLogOffUrl;
    
    public LogoutInfo()
    {
        this(null, null);
    }
    public LogoutInfo(String ssid, String logOffUrl)
    {
        mSSID = ssid;
        mLogOffUrl = logOffUrl;
    }
    
    public String getLogoutURL()
    {
        return mLogOffUrl;
    }
    
    public String getSSID()
    {
        return mSSID;
    }
    
    @Override
    public String toString()
    {
        return ("SSID : " + mSSID + " LogoutURL : " + mLogOffUrl);
    }
}
