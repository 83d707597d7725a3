/*
 * Callbacks for Wi-Fi key prompts: request a key, disconnect, or connect with it.
 */
package ui.wifi;

public interface WifiKeyListener {
    abstract void shouldDisconnect();

    abstract void shouldUpdateNetworkKeyAndConnect(String key);
    void onWifiKeyInputRequired(String ssid, boolean shouldShowKey);
}
