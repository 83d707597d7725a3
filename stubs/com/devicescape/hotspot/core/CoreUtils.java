/*
 * Stands in for com.devicescape.hotspot.core.CoreUtils of the Devicescape hotspot SDK (not
 * served): helpers on network identifiers.
 */
package com.devicescape.hotspot.core;

import java.util.Locale;

public class CoreUtils {

    /**
     * @return the BSSID in lower case with surrounding blanks removed, or null
     */
    public static String stripBssid(String bssid) {
        return bssid == null ? null : bssid.trim().toLowerCase(Locale.US);
    }
}
