package com.sollevel.data.ManualLogin;

import java.util.HashMap;

/**
 * Cache of manual login network records, keyed "ssid:mac:filter".
 */
@SuppressWarnings("serial")
public class ManualLoginNetworkCache extends HashMap<String, ManualLoginNetworkRecord> {
}
