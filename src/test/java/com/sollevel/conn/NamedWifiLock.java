package com.sollevel.conn;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's Wi-Fi lock has no binder, so its toString (which the SDK logs whenever it takes or
 * releases the scan lock, as after provisioning) fails; this one gives a name. Every test uses it
 * (robolectric.properties).
 */
@Implements(WifiManager.WifiLock.class)
public class NamedWifiLock extends ShadowWifiManager.ShadowWifiLock {
    @Implementation
    public String toString() {
        return "WifiLock";
    }
}
