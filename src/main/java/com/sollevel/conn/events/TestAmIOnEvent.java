/*
 * Packages a list of AmIOn entries, the connection mode and the network into a TestAmIOnPayload
 * under the event name "TestAmIOnEvent". Setters later add an auth service, a timeout, a
 * non-portal vicinity value and the auto-redirect flag to the same payload by casting mPayload.
 */
package com.sollevel.conn.events;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class TestAmIOnEvent extends ConnectivityEvent {
    /**
     * Auto-redirect starts as false; through this class it can only be turned on afterwards with
     * setAutoRedirectEnabled.
     */
    public TestAmIOnEvent(List<AmIOnEntry> amIOnUrls, EnumConnectionMode connectionMode, WiFiNetwork network) {
        this(amIOnUrls, connectionMode, network, false);
    }

    private TestAmIOnEvent(List<AmIOnEntry> amIOnUrls, EnumConnectionMode connectionMode, WiFiNetwork network, boolean autoRedirectEnabled) {
        super("TestAmIOnEvent");
        mPayload = new TestAmIOnPayload(amIOnUrls, connectionMode, network, autoRedirectEnabled);
    }

    /**
     * These casts use mPayload directly and depend on the constructor having stored a
     * TestAmIOnPayload.
     */
    public void setAuthService(AuthService authService) {
        ((TestAmIOnPayload) mPayload).setAuthService(authService);
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
        ((TestAmIOnPayload) mPayload).setAutoRedirectEnabled(autoRedirectEnabled);
    }

    public void setTimeoutPolicy(TimeoutPolicy.Timeout timeoutPolicy) {
        ((TestAmIOnPayload) mPayload).setTimeout(timeoutPolicy);
    }

    public void setNonPortalVicinity(double nonPortalVicinity) {
        ((TestAmIOnPayload) mPayload).setNonPortalVicinity(nonPortalVicinity);
    }
}
