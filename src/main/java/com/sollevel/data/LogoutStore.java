/*
 * Keeps one logoff URL per SSID in the app's default SharedPreferences under the key ssid +
 * ".logoff", so SSID "Cafe" is stored under "Cafe.logoff".
 */
package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class LogoutStore
{
    private static final String LOGOFF_KEY = ".logoff";

    /**
     * Static, so every instance shares it; load must run before any other method, since each of
     * them dereferences it.
     */
    private static SharedPreferences sPrefs;
    
    public void add(String ssid, String logoutURL)
    {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString( ssid + LOGOFF_KEY, logoutURL);
        editor.commit();
    }
    
    public void deleteLogoutInfo( String ssid)
    {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.remove(ssid + LOGOFF_KEY);
        editor.commit();
    }
    
    public String getLogOffUrl(String ssid)
    {
        // Returns an empty string, not null, when no URL was stored for the SSID.
        return sPrefs.getString(ssid + LOGOFF_KEY, "");
    }

    public void load(Context ctx)
    {
        sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    
    @Override
    public String toString() 
    {        
        Map<String, ?> keys=sPrefs.getAll();
        return keys.toString();
    }
}
