/*
 * Declares the data-access methods for the wifisuggestion table: list queries returning
 * WifiSuggestionData, one insert returning a long, and lookups, updates and deletes taking an
 * SSID.
 */
package com.sollevel.conn.wlan.data;

import java.util.List;

public interface WifiSuggestionDao {

    public static final String TABLE_NAME = "wifisuggestion";

    List<WifiSuggestionData> getAll();

    List<WifiSuggestionData> getLeastConnectedOpenNetworks();

    List<WifiSuggestionData> getNonEAPNetworks();

    List<WifiSuggestionData> getEAPNetworks();

    long insertSSID(WifiSuggestionData data);

    WifiSuggestionData getWifiSuggestion(String ssid);

    int updateConnected(String ssid, long timestamp);

    int setRemoved(String ssid, boolean removed);

    int deleteSSID(String ssid);

    int clear();
}
