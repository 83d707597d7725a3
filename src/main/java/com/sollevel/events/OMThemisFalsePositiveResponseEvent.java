package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Reports a network that Themis found to be a false positive.
 */
public class OMThemisFalsePositiveResponseEvent extends OMEvent {

    private final WiFiNetwork mNetwork;

    public OMThemisFalsePositiveResponseEvent(WiFiNetwork network) {
        mNetwork = network;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }
}
